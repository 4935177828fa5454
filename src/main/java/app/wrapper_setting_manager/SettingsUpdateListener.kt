/*
 * Called on SettingManager's fetch thread, or at once on the registering thread when the latest
 * result is replayed.
 */
package app.wrapper_setting_manager

/**
 * Hears each settings result that a SettingManager fetched.
 */
interface SettingsUpdateListener {
	fun onSettingsUpdate(settingsResult: SettingsResult?)
}
