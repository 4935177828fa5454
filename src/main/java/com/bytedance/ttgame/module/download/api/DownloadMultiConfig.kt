package com.bytedance.ttgame.module.download.api

import android.content.Context

/**
 * Several files downloaded as one task; showNotification posts its progress notification, titled
 * notificationName or else the app's name.
 */
class DownloadMultiConfig(
	val context: Context,
	val configList: MutableList<DownloadConfig>,
	val notificationName: String? = null,
	val showNotification: Boolean = false,
)
