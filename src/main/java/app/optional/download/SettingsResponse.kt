/*
 * Gson maps the server reply onto this type. Success means the message equals "success" ignoring
 * case, and settings and vid_info stay untyped for later re-serialization.
 */
package app.optional.download

import com.google.gson.annotations.SerializedName

class SettingsResponse {
	@SerializedName("message")
	private var message: String? = null

	@SerializedName("data")
	var data: SettingsData? = null
		private set

	val isSuccess: Boolean
		get() = "success".equals(message, ignoreCase = true)

	class SettingsData {
		@SerializedName("settings")
		var settings: Any? = null
			private set

		@SerializedName("vid_info")
		var vidInfo: Any? = null
			private set
	}
}
