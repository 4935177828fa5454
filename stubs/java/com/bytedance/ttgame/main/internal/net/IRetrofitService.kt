package com.bytedance.ttgame.main.internal.net

import retrofit2.Retrofit

/**
 * Stand-in for the host SDK's network service: a Retrofit for a base URL.
 */
interface IRetrofitService {
	fun createNewRetrofit(url: String): Retrofit
}
