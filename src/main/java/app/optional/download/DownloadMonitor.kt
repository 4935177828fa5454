/*
 * Forwards each downloader monitor event, with its data unchanged, to the host's main internal
 * service, adding an extra object built from the config provider. The single instance is shared by
 * every caller. setConfigProvider may be called at any time, and each event reads whichever
 * provider is set at that moment.
 */
package app.optional.download

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reports the downloader's monitor events to the host, with the app's environment from its
 * DownloadConfigProvider.
 */
class DownloadMonitor private constructor() : IDownloadMonitorListener {
	@Volatile
	private var configProvider: DownloadConfigProvider? = null

	fun setConfigProvider(provider: DownloadConfigProvider?) {
		configProvider = provider
	}

	override fun monitorEvent(event: String, data: JSONObject) {
		val extra = JSONObject()
		// With no provider set, the extra object stays empty but the event is still sent.
		configProvider?.let { provider ->
			extra.put("app_id", provider.getAppId())
			extra.put("device_id", provider.getDeviceId())
			extra.put("channel", provider.getChannel())
			extra.put("version_code", provider.getVersionCode())
			extra.put("version_name", provider.getVersionName())
			extra.put("package_name", provider.getPackageName())
			// The domains key appears only when the provider returns a non-null array.
			provider.getDomains()?.let { extra.put("domains", JSONArray(it.toList())) }
		}
		// If no such service is registered, the event is dropped without error.
		ModuleManager.getService(IMainInternalService::class.java)?.monitorEvent(event, data, null, extra)
	}

	companion object {
		private val instance = DownloadMonitor()

		@JvmStatic
		fun getInstance(): DownloadMonitor = instance
	}
}
