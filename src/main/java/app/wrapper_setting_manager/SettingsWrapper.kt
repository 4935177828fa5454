/*
 * Built only through Builder, and both values may stay null; a null provider ends SettingManager's
 * fetch without a result.
 */
package app.wrapper_setting_manager

import android.content.Context

/**
 * What a SettingManager fetches with: the app and the settings' provider.
 */
class SettingsWrapper private constructor(val context: Context?, val provider: SettingsProvider?) {
	class Builder {
		private var context: Context? = null
		private var provider: SettingsProvider? = null

		fun setContext(context: Context?) = apply { this.context = context }

		fun setProvider(provider: SettingsProvider?) = apply { this.provider = provider }

		/**
		 * Fields never set stay null.
		 */
		fun build() = SettingsWrapper(context, provider)
	}
}
