package com.bytedance.ttgame.sdk.module.utils

import android.content.Context

/**
 * Stand-in for the host SDK's app info: the app's version from the package manager.
 */
object AppInfoUtil {
	fun getAppVersionCode(context: Context): Long =
		context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

	fun getAppVersionName(context: Context): String =
		context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
