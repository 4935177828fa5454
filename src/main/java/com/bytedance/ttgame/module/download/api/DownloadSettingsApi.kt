package com.bytedance.ttgame.module.download.api

import app.optional.download.SettingsResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The SDK server's download settings.
 */
interface DownloadSettingsApi {
	/** hasLocalCache: whether settings are already kept here; caller: the asking SDK. */
	@GET("settings/gsdk_download_config.json")
	fun fetchSettings(
		@Query("has_local_cache") hasLocalCache: Boolean,
		@Query("caller") caller: String,
	): Call<SettingsResponse>
}
