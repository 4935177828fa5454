package com.bytedance.ttgame.host

import android.content.Context
import android.util.Log
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IGameSdkConfigService
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.main.internal.net.IRetrofitService
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Stand-in for the host SDK's own services, which the example and the tests register: the app,
 * its config and device id, a Retrofit with the Gson converter, and events written to the log.
 */
open class HostServices(
	private val context: Context,
	private val sdkConfig: SdkConfig?,
	private val deviceId: String?,
) : IMainInternalService, IGameSdkConfigService, IRetrofitService {
	override val uniqueId: String?
		get() = deviceId

	fun register() {
		ModuleManager.registerService(IMainInternalService::class.java, this)
		ModuleManager.registerService(IGameSdkConfigService::class.java, this)
		ModuleManager.registerService(IRetrofitService::class.java, this)
	}

	override fun getAppContext(): Context = context

	override fun getSdkConfig(): SdkConfig? = sdkConfig

	override fun getDeviceId(): String? = deviceId

	override fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
		Log.i("HostServices", "$serviceName category=$category metric=$metric extra=$extra")
	}

	override fun createNewRetrofit(url: String): Retrofit = Retrofit.Builder()
		.baseUrl(url)
		.addConverterFactory(GsonConverterFactory.create())
		.build()
}
