/*
 * Holds both JSON objects as given, and either may be null; getSettingsJson returns the private
 * field.
 */
package app.wrapper_setting_manager

import org.json.JSONObject

/**
 * The fetched settings; extra is what the provider sent beside them.
 */
class SettingsResult(private val settingsJson: JSONObject?, val extra: JSONObject?) {
	fun getSettingsJson(): JSONObject? = settingsJson
}
