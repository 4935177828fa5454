package com.bytedance.ttgame.main.internal

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import org.json.JSONObject

/**
 * Stand-in for the host SDK's main service: the app, its config and device, and event reporting.
 */
interface IMainInternalService {
	fun getAppContext(): Context

	fun getSdkConfig(): SdkConfig?

	fun getDeviceId(): String?

	fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?)
}
