/*
 * Implementations return a SettingsInfo; anything they throw is logged by SettingManager and ends
 * that fetch.
 */
package app.wrapper_setting_manager

/**
 * Loads the settings; SettingManager calls it off the main thread.
 */
interface SettingsProvider {
	fun loadSettings(): SettingsInfo
}
