/*
 * Supplies the app and device values that DownloadMonitor copies into each event's extra object.
 * Every getter is called again for each event.
 */
package app.optional.download

import android.content.Context

/**
 * The app's environment that DownloadMonitor reports with each event.
 */
interface DownloadConfigProvider {
	fun getVersionCode(): Long

	fun getDeviceId(): String

	fun getAppId(): String

	fun getChannel(): String

	fun getContext(): Context?

	fun getVersionName(): String

	fun getPackageName(): String

	/** The monitor's domains, or null for the default ones. */
	fun getDomains(): Array<String>?
}
