/*
 * Gives each download test the state of a fresh process: TestHost points gsdk.server.url at a
 * MockWebServer, clears the module's static singletons by reflection, registers RecordingHost as
 * the host's services and only then fetches DownloadService. FileDispatcher serves settingsJson
 * for settings paths and the registered bytes for every other path. RecordingHost and Recorder
 * keep their events in copy-on-write lists, which the test thread reads while other threads add to
 * them. waitFor polls those lists and moves Robolectric's main looper on between polls.
 */
package com.bytedance.ttgame.module.download

import android.app.Application
import android.os.Looper
import app.optional.download.DownloadNotifier
import app.optional.download.DownloadSettings
import app.optional.download.NotificationHelper
import app.wrapper_setting_manager.SettingManager
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.host.HostServices
import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager
import com.ss.android.socialbase.downloader.impls.DownloadProxy
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The host's side of a test: a fresh process's module state, the host's services and a file server. */
internal class TestHost {
	val app: Application = RuntimeEnvironment.getApplication()
	val host = RecordingHost(app)
	/**
	 * The dispatcher is installed before start(), so even the first request the module sends is
	 * answered from files.
	 */
	val files = FileDispatcher()
	val server = MockWebServer().apply { dispatcher = files; start() }
	val service: DownloadService

	init {
		// ChannelConstants.GSDK_SERVER_URL reads this property on every access, so the server URL
		// becomes this test's server root, and each new TestHost replaces the previous one's.
		System.setProperty("gsdk.server.url", url("/"))
		resetProcessState()
		host.register()
		// ModuleManager keeps the first instance ServiceLoader found, so every TestHost in one JVM
		// gets the same DownloadService object, which is why its isInit is reset above.
		service = ModuleManager.getService(IDownloadService::class.java) as DownloadService
	}

	fun url(path: String): String = server.url(path).toString()

	/** The requests the server has had for the path, beside the settings. */
	fun requests(path: String) =
		generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.filter { it.path == path }.toList()

	fun init() = service.initDownloadMonitor(app, host.getSdkConfig())

	fun shutdown() = server.shutdown()

	/** The module keeps its state in singletons; a new test is a new process for them. */
	private fun resetProcessState() {
		// Each call names a private static field exactly; if one is renamed, getDeclaredField
		// throws NoSuchFieldException and every test fails while building its TestHost.
		setStatic(DownloadService::class.java, "isInit", false)
		setStatic(DownloadNotifier::class.java, "instance", null)
		setStatic(DownloadSettings::class.java, "instance", null)
		setStatic(NotificationHelper::class.java, "foregroundTaskId", -1)
		setStatic(NotificationHelper::class.java, "foregroundAllowed", true)
		setStatic(NotificationHelper::class.java, "lastNotifyTime", 0L)
		setStatic(NotificationHelper::class.java, "nextNotifyTime", 0L)
		(getStatic(SettingManager::class.java, "managers") as MutableMap<*, *>).clear()
		DownloadComponentManager.setDownloadSetting(null)
		DownloadProxy.get(false).stopForeground(false, true)
	}

	private fun field(clazz: Class<*>, name: String) = clazz.getDeclaredField(name).apply { isAccessible = true }

	private fun getStatic(clazz: Class<*>, name: String) = field(clazz, name).get(null)

	private fun setStatic(clazz: Class<*>, name: String, value: Any?) = field(clazz, name).set(null, value)
}

class RecordingHost(app: Application) : HostServices(app, SdkConfig("1128", app.packageName), "device-7") {
	class Event(val serviceName: String, val category: JSONObject?, val extra: JSONObject?)

	val events = CopyOnWriteArrayList<Event>()

	override fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
		events.add(Event(serviceName, category, extra))
	}
}

/** Serves its files by path, honouring Range unless ignoreRange; slow sends 4 KB every 50 ms. */
class FileDispatcher : Dispatcher() {
	val files = ConcurrentHashMap<String, ByteArray>()

	@Volatile
	var slow = false

	@Volatile
	var ignoreRange = false

	@Volatile
	var settingsJson: String? = null

	override fun dispatch(request: RecordedRequest): MockResponse {
		if (request.path.startsWith("/settings/")) {
			return settingsJson?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(500)
		}
		val body = files[request.path] ?: return MockResponse().setResponseCode(404)
		// "bytes=1000-" gives from 1000 and a 206 with the last size minus 1000 bytes; "bytes=0-",
		// no header or ignoreRange gives the whole body with 200, which Downloader takes as a
		// restart. A closed range such as "bytes=0-99" makes toInt throw NumberFormatException.
		val from = request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()?.takeUnless { ignoreRange } ?: 0
		// When slow, a 100 KB body goes out as 25 chunks of 4096 bytes 50 ms apart, about 1.25 s,
		// which leaves time to pause or cancel it mid-transfer.
		return MockResponse()
			.setResponseCode(if (from > 0) 206 else 200)
			.setBody(Buffer().write(body, from, body.size - from))
			.apply { if (slow) throttleBody(4096, 50, TimeUnit.MILLISECONDS) }
	}

	/**
	 * Byte i is i * 31 plus the path's length, cut to 8 bits: for "/a.bin" the bytes run 6, 37,
	 * 68, 99, -126. A second add on the same path replaces its file.
	 */
	fun add(path: String, size: Int): ByteArray = ByteArray(size) { (it * 31 + path.length).toByte() }.also { files[path] = it }
}

/** Records every callback by name. */
class Recorder : IDownloadListener, IDownloadMultiListener {
	val events = CopyOnWriteArrayList<Pair<String, Any>>()

	fun <T> all(name: String): List<T> = events.filter { it.first == name }.map {
		@Suppress("UNCHECKED_CAST")
		it.second as T
	}

	/**
	 * Events are never removed, so a second await for the same name returns the first event again
	 * at once rather than waiting for a new one.
	 */
	fun <T> await(name: String): T = waitFor { all<T>(name).firstOrNull() }

	override fun onStart(downloadStatusInfo: DownloadStatusInfo) { events.add("start" to downloadStatusInfo) }
	override fun onPause(downloadStatusInfo: DownloadStatusInfo) { events.add("pause" to downloadStatusInfo) }
	override fun onDelete(downloadStatusInfo: DownloadStatusInfo) { events.add("delete" to downloadStatusInfo) }
	override fun onProgress(downloadStatusInfo: DownloadStatusInfo) { events.add("progress" to downloadStatusInfo) }
	override fun onSuccess(downloadStatusInfo: DownloadStatusInfo) { events.add("success" to downloadStatusInfo) }
	override fun onFailed(downloadStatusInfo: DownloadStatusInfo) { events.add("failed" to downloadStatusInfo) }
	override fun onMultiStart(downloadStatusInfo: DownloadMultiStatusInfo) { events.add("start" to downloadStatusInfo) }
	override fun onMultiPause(downloadStatusInfo: DownloadMultiStatusInfo) { events.add("pause" to downloadStatusInfo) }
	override fun onMultiDelete(downloadStatusInfo: DownloadMultiStatusInfo) { events.add("delete" to downloadStatusInfo) }
	override fun onMultiProgress(downloadStatusInfo: DownloadMultiStatusInfo) { events.add("progress" to downloadStatusInfo) }
	override fun onMultiSuccess(downloadStatusInfo: DownloadMultiStatusInfo) { events.add("success" to downloadStatusInfo) }
	override fun onMultiFailed(downloadStatusInfo: DownloadMultiStatusInfo) { events.add("failed" to downloadStatusInfo) }
}

/**
 * Polls until the value is there, by default for up to 15 s. Robolectric's clock, which delayed Handler posts
 * wait for, is moved on with the real one.
 */
fun <T> waitFor(timeoutMillis: Long = 15_000, value: () -> T?): T {
	val end = System.currentTimeMillis() + timeoutMillis
	while (System.currentTimeMillis() < end) {
		value()?.let { return it }
		Thread.sleep(20)
		// Robolectric's clock moves 20 ms per round along with the real 20 ms sleep, so a post
		// delayed by 500 ms runs after about 25 rounds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
	}
	// fail itself throws AssertionError; the throw after it only gives the function an ending
	// Kotlin accepts, since fail returns Unit.
	fail("timed out")
	throw AssertionError()
}

/**
 * takeIf turns false into null, so waitFor keeps polling until the condition holds and then
 * returns true.
 */
fun waitUntil(condition: () -> Boolean) = waitFor { condition().takeIf { it } }
