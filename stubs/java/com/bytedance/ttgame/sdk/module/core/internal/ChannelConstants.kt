package com.bytedance.ttgame.sdk.module.core.internal

/**
 * Stand-in for the host SDK's channel constants: the SDK server is the system property
 * gsdk.server.url, by default a static server on this machine.
 */
object ChannelConstants {
	val GSDK_SERVER_URL: String
		get() = System.getProperty("gsdk.server.url", "http://127.0.0.1:8000/")
}
