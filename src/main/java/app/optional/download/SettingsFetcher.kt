/*
 * Fetches download settings from the SDK server with a blocking Retrofit call and turns the
 * Gson-mapped reply into a SettingsInfo. loadSettings runs the request and decides success.
 * parseSettings turns the untyped settings and vid_info parts into JSONObjects.
 */
package app.optional.download

import app.wrapper_setting_manager.SettingsInfo
import app.wrapper_setting_manager.SettingsProvider
import app.wrapper_setting_manager.SettingsResult
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.net.IRetrofitService
import com.bytedance.ttgame.module.download.api.DownloadSettingsApi
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

class SettingsFetcher : SettingsProvider {
    override fun loadSettings(): SettingsInfo {
        val call = ModuleManager.getService(IRetrofitService::class.java)!!
            .createNewRetrofit(ChannelConstants.GSDK_SERVER_URL)
            .create(DownloadSettingsApi::class.java)
            .fetchSettings(true, "gsdk")
        var settingsResponse: SettingsResponse? = null
        try {
            // execute blocks the calling thread; any exception is printed and leaves the response
            // null, which reports failure.
            settingsResponse = call.execute().body()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return if (settingsResponse?.isSuccess == true) {
            // A success message without data still counts as failure, because parseSettings
            // returns null.
            parseSettings(settingsResponse) ?: SettingsInfo().also { it.success = false }
        } else {
            SettingsInfo().also { it.success = false }
        }
    }

    private fun parseSettings(settingsResponse: SettingsResponse?): SettingsInfo? {
        if (settingsResponse?.data != null) {
            val settingsInfo = SettingsInfo()
            try {
                // Gson re-serializes the untyped field so org.json can parse it; an absent field
                // becomes an empty object.
                val settings = JSONObject(
                    settingsResponse.data?.settings?.let { Gson().toJson(it) } ?: "{}"
                )
                settingsInfo.success = settingsResponse.isSuccess
                settingsInfo.settings = SettingsResult(settings, null)
                val extra = JSONObject(settingsResponse.data?.vidInfo?.let { Gson().toJson(it) } ?: "{}")
                settingsInfo.vidInfo = extra
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return settingsInfo
        }
        return null
    }
}
