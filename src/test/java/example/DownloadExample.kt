/*
 * Runs one multi-file download against the given URLs and prints what the host would see. The
 * host's services are registered before ModuleManager loads the module's service, and
 * initDownloadMonitor runs before any task is made. The result variable, set from the callbacks,
 * is what waitFor polls. Afterwards the notification is found under the id computeTaskId derives
 * from the same configs, and its content view is inflated to read its text.
 */
package example

import android.app.NotificationManager
import android.net.Uri
import android.widget.FrameLayout
import android.widget.TextView
import app.optional.download.DownloadHelper
import app.optional.download.NotificationIds
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.host.HostServices
import com.bytedance.ttgame.module.download.DownloadService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part, run by the README's example command: it registers the host's services, inits
 * the module, downloads the URLs of -Dexample.urls as one task with a notification, and prints the
 * callbacks, the saved files and the posted notification's text.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {
	@Test
	fun run() {
		val app = RuntimeEnvironment.getApplication()
		val sdkConfig = SdkConfig("example", app.packageName)
		// Unlike TestHost, nothing here resets static state or sets gsdk.server.url, so
		// ChannelConstants gives its default server URL unless that property is passed.
		HostServices(app, sdkConfig, "example-device").register()
		val service = ModuleManager.getService(IDownloadService::class.java) as DownloadService
		service.initDownloadMonitor(app, sdkConfig)

		// Blank entries are dropped before trimming, so "a, ,b" gives two configs and " b" reaches
		// the builder as "b".
		val configs = System.getProperty("example.urls", "").split(",").filter { it.isNotBlank() }
			.map { DownloadConfig.Builder(app, it.trim()).build() }.toMutableList()
		require(configs.isNotEmpty()) { "Give the files to download as -Dexample.urls=URL,URL" }
		val task = service.obtainDownloadMultiTask(DownloadMultiConfig(app, configs, "Example download", true))
		var result: String? = null
		task.subscribe(object : IDownloadMultiListener {
			override fun onMultiStart(downloadStatusInfo: DownloadMultiStatusInfo) = println("start $downloadStatusInfo")
			override fun onMultiPause(downloadStatusInfo: DownloadMultiStatusInfo) = println("pause $downloadStatusInfo")
			override fun onMultiDelete(downloadStatusInfo: DownloadMultiStatusInfo) = println("delete $downloadStatusInfo")
			override fun onMultiProgress(downloadStatusInfo: DownloadMultiStatusInfo) = println("progress $downloadStatusInfo")
			override fun onMultiSuccess(downloadStatusInfo: DownloadMultiStatusInfo) {
				println("success $downloadStatusInfo")
				result = "success"
			}
			override fun onMultiFailed(downloadStatusInfo: DownloadMultiStatusInfo) {
				println("failed $downloadStatusInfo")
				result = "failed"
			}
		})
		task.start()
		// Ends on success or failure alike, and fails the test after two minutes; after a failure
		// a file below may be absent, which File.length() prints as 0 bytes.
		waitFor(120_000) { result }

		for (config in configs) {
			// A URL with no path segment makes lastPathSegment null and !! throw; otherwise a URL
			// ending in /dir/a.zip is looked for as a.zip in the download dir.
			val file = File(DownloadHelper.getDownloadDir(app), Uri.parse(config.url).lastPathSegment!!)
			println("saved ${file.path} (${file.length()} bytes)")
		}
		val notificationManager = app.getSystemService(NotificationManager::class.java)
		val textIds = listOf(NotificationIds.getTitleId(), NotificationIds.getSizeTextId(), NotificationIds.getStatusTextId(), NotificationIds.getTipTextId())
		val texts = waitFor {
			shadowOf(notificationManager).getNotification(DownloadHelper.computeTaskId(configs))?.let { notification ->
				val view = notification.contentView.apply(app, FrameLayout(app))
				// requireViewById throws on a missing id; takeIf yields null while the tip text,
				// the last id, is still empty, so waitFor keeps polling.
				textIds.map { view.requireViewById<TextView>(it).text.toString() }.takeIf { it.last().isNotEmpty() }
			}
		}
		println("notification: " + texts.filter { it.isNotEmpty() }.joinToString(" | "))
	}
}
