/*
 * Acts as the downloader's HTTP layer. Each call derives a client from one shared OkHttp client,
 * using the global download settings' connect and read timeouts, or 10000 ms when a timeout is
 * unset. The request then runs synchronously, and the response is wrapped as a connection. That
 * connection reads its code, length and body from the one response, and its end closes it.
 */
package app.optional.download

import com.ss.android.socialbase.downloader.depend.IDownloadHttpService
import com.ss.android.socialbase.downloader.depend.IDownloadHttpService.IDownloadHttpConnection
import com.ss.android.socialbase.downloader.setting.DownloadSetting
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * Opens the downloader's requests with OkHttp, sending the downloader's headers and the SDK's
 * user agent, with the timeouts of the download settings.
 */
class DownloadHttpService : IDownloadHttpService {
	override fun downloadWithConnection(url: String, headers: Map<String, String>): IDownloadHttpConnection {
		val settings = DownloadSetting.getGlobalSettings()
		// newBuilder keeps the shared client's connection pool and dispatcher, so per-call
		// timeouts need no new pool. Settings are read on every call, so a changed timeout applies
		// from the next download on.
		val okHttpClient = client.newBuilder()
			.connectTimeout(settings.optLong("connect_timeout", 10000), TimeUnit.MILLISECONDS)
			.readTimeout(settings.optLong("io_timeout", 10000), TimeUnit.MILLISECONDS)
			.build()
		val request = Request.Builder().url(url).apply {
			headers.forEach { (name, value) -> header(name, value) }
			// Set after the caller's headers, and header replaces rather than adds, so this wins
			// over any User-Agent the downloader passed.
			header("User-Agent", DownloadHelper.userAgent)
		}.build()
		val response = okHttpClient.newCall(request).execute()
		return object : IDownloadHttpConnection {
			override fun getResponseCode(): Int = response.code()

			// Gives -1 when there is no body; OkHttp also reports -1 when the length is unknown.
			override fun getContentLength(): Long = response.body()?.contentLength() ?: -1

			override fun getInputStream(): InputStream = response.body()!!.byteStream()

			override fun end() = response.close()
		}
	}

	companion object {
		private val client = OkHttpClient()
	}
}
