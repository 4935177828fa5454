package com.bytedance.ttgame.sdk.module.utils

/**
 * Stand-in for the host SDK's region: the system property gsdk.region "us" means America.
 */
object I18nUtils {
	fun isAmerica(): Boolean = "us".equals(System.getProperty("gsdk.region"), ignoreCase = true)
}
