/*
 * A mutable result: SettingManager uses settings only when success is true and settings is
 * non-null.
 */
package app.wrapper_setting_manager

import org.json.JSONObject

/**
 * What a SettingsProvider loaded.
 */
class SettingsInfo {
	var success: Boolean = false
	var settings: SettingsResult? = null
	var vidInfo: JSONObject? = null
}
