/*
 * Exercises single-file downloads through IDownloadService against the test host's server. The
 * Recorder sees mapped statuses: 1 for start and progress, 2 for success, 3 for failure, 4 for
 * pause and 5 for delete. The tests cover where files land, resuming from the temp file's length,
 * failures and their host reports, task-count clamping, throttling, and lazy init when init was
 * skipped. start builds a config for a path and registers a new recorder for each download.
 */
package com.bytedance.ttgame.module.download

import app.optional.download.DownloadHelper
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager
import com.ss.android.socialbase.downloader.setting.DownloadSetting
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class SingleDownloadTest {
	private val test = TestHost()
	/**
	 * Taken before init; the last test shows that a call made before init initialises lazily.
	 */
	private val service = test.service

	@After
	fun tearDown() = test.shutdown()

	private fun start(path: String, filePath: String? = null): Recorder {
		val recorder = Recorder()
		// A null filePath stays unset, so the default dir is used.
		val config = DownloadConfig.Builder(test.app, test.url(path)).setFilePath(filePath).build()
		service.startDownload(config, recorder)
		return recorder
	}

	private fun defaultFile(name: String) = File(DownloadHelper.getDownloadDir(test.app), name)

	@Test
	fun downloadsToTheGivenPathAndTheDefaultDir() {
		test.init()
		val first = test.files.add("/a.bin", 20_000)
		val second = test.files.add("/b.bin", 3_000)
		val dir = Files.createTempDirectory("given").toString()

		val toDir = start("/a.bin", dir)
		val toDefault = start("/b.bin")

		assertEquals(2, toDir.await<DownloadStatusInfo>("success").status)
		// Start and the first progress both carry status 1, and there is only one start per
		// download.
		assertEquals(1, toDir.all<DownloadStatusInfo>("start").single().status)
		assertEquals(1, toDir.all<DownloadStatusInfo>("progress").first().status)
		assertArrayEquals(first, File(dir, "a.bin").readBytes())
		// The user agent that DownloadHttpService sets after the downloader's headers.
		assertEquals(DownloadHelper.userAgent, test.requests("/a.bin").single().getHeader("User-Agent"))
		toDefault.await<DownloadStatusInfo>("success")
		assertArrayEquals(second, defaultFile("b.bin").readBytes())
		// Each success also reports status 0 to the host under this event name.
		val report = test.host.events.first { it.serviceName == "gsdk_download_status_all" }
		assertEquals(0, report.category!!.getInt("status"))
	}

	@Test
	fun resumeContinuesFromTheBytesOnDisk() {
		test.init()
		val body = test.files.add("/big.bin", 64 * 1024)
		// The slow flag keeps the 64 KB download running so that a progress event comes before it
		// ends.
		test.files.slow = true
		val recorder = start("/big.bin")
		waitFor { recorder.all<DownloadStatusInfo>("progress").firstOrNull() }

		service.pauseDownload(test.url("/big.bin"))
		assertEquals(4, recorder.await<DownloadStatusInfo>("pause").status)
		// Partial bytes sit in a .tmp file beside the target; the final name appears only on
		// success.
		val partial = File(defaultFile("big.bin").path + ".tmp").length()
		assertTrue(partial in 1 until body.size)
		assertFalse(defaultFile("big.bin").exists())

		service.resumeDownload(test.url("/big.bin"))
		recorder.await<DownloadStatusInfo>("success")
		// The first request has no Range, and the resumed one asks from exactly the bytes kept:
		// 20000 kept gives bytes=20000-.
		assertEquals(listOf(null, "bytes=$partial-"), test.requests("/big.bin").map { it.getHeader("Range") })
		assertArrayEquals(body, defaultFile("big.bin").readBytes())
	}

	@Test
	fun aServerIgnoringRangeStartsTheFileOver() {
		test.init()
		val body = test.files.add("/c.bin", 5_000)
		test.files.ignoreRange = true
		// A 1000-byte temp file makes the download ask for bytes=1000-.
		defaultFile("c.bin.tmp").writeBytes(ByteArray(1_000))

		// The server sends the whole body instead, and the result still matches it, so the stale
		// partial bytes are not kept.
		start("/c.bin").await<DownloadStatusInfo>("success")

		assertEquals("bytes=1000-", test.requests("/c.bin").single().getHeader("Range"))
		assertArrayEquals(body, defaultFile("c.bin").readBytes())
	}

	@Test
	fun deleteRemovesTheFile() {
		test.init()
		test.files.add("/d.bin", 2_000)
		val recorder = start("/d.bin")
		recorder.await<DownloadStatusInfo>("success")
		assertTrue(defaultFile("d.bin").exists())

		// Cancels the download and removes its file; status 5 reaches onDelete.
		service.deleteDownload(test.url("/d.bin"))

		assertEquals(5, recorder.await<DownloadStatusInfo>("delete").status)
		assertFalse(defaultFile("d.bin").exists())
	}

	@Test
	fun queryGivesTheMappedStatusAndSizes() {
		test.init()
		// A url that was never downloaded queries as null.
		assertNull(service.queryDownloadInfo(test.url("/q.bin")))
		test.files.add("/q.bin", 7_000)
		start("/q.bin").await<DownloadStatusInfo>("success")

		// The query gives status 2, the file name from the url's last segment, and 7000 for both
		// sizes.
		assertEquals(DownloadData(test.url("/q.bin"), 2, "q.bin", 7_000, 7_000), service.queryDownloadInfo(test.url("/q.bin")))
	}

	@Test
	fun failuresGiveTheMappedCodesToTheListenerAndTheHost() {
		test.init()
		// A path the server lacks fails with status 3, code 4404 and message error_http_404.
		val missing = start("/missing.bin").await<DownloadStatusInfo>("failed")
		assertEquals(3, missing.status)
		assertEquals(4404, missing.errorCode)
		assertEquals("error_http_404", missing.errorMsg)

		val recorder = Recorder()
		// An unresolvable host fails with a code of its own.
		service.startDownload(DownloadConfig.Builder(test.app, "http://download.invalid/x.bin").build(), recorder)
		assertEquals(3210, recorder.await<DownloadStatusInfo>("failed").errorCode)

		val bad = Recorder()
		// A malformed url with an explicit file name fails with yet another code.
		service.startDownload(DownloadConfig.Builder(test.app, "ftp:/x.bin").setFileName("x.bin").build(), bad)
		assertEquals(3003, bad.await<DownloadStatusInfo>("failed").errorCode)

		val reports = test.host.events.filter { it.serviceName == "gsdk_download_status_all" }
		// Each of the three failures also reports status 1 to the host.
		assertEquals(listOf(1, 1, 1), reports.map { it.category!!.getInt("status") })
		// The report's nested extra carries the error code and the device id as sdk_open_id.
		val extra = reports.first().extra!!.getJSONObject("extra")
		assertEquals(4404, extra.getInt("error_code"))
		assertEquals("device-7", extra.getString("sdk_open_id"))
	}

	@Test
	fun taskCountIsClampedAndResizesThePool() {
		test.init()
		val pool = DownloadComponentManager.getMixDefaultThreadExecutor() as ThreadPoolExecutor

		// 50 is clamped to 20 and still returns true, and 0 becomes 1.
		assertTrue(service.setDownlodingTaskCountMax(50))
		assertEquals(20, service.getDownlodingTaskCountMax())
		service.setDownlodingTaskCountMax(0)
		assertEquals(1, service.getDownlodingTaskCountMax())
		service.setDownlodingTaskCountMax(8)
		// Setting the count resizes the shared pool, both its core and its maximum size.
		assertEquals(8, pool.corePoolSize)
		assertEquals(8, pool.maximumPoolSize)
	}

	@Test
	fun aThrottledDownloadIsHeldToTheLimit() {
		test.init()
		test.files.add("/t.bin", 48 * 1024)
		// The throttle is set on the url before start. 48 KB at 32 KB a second takes at least 1.5
		// s, hence the bound below.
		service.setThrottleNetSpeed(test.url("/t.bin"), 32 * 1024)
		val begin = System.currentTimeMillis()

		start("/t.bin").await<DownloadStatusInfo>("success")

		assertTrue(System.currentTimeMillis() - begin >= 1_500)
	}

	@Test
	fun withoutInitTheFirstCallInitsLazily() {
		// No init call here; the first service call initialises the module, which installs the
		// settings tag and the default dir.
		test.files.add("/l.bin", 1_000)

		start("/l.bin").await<DownloadStatusInfo>("success")

		assertEquals("GSDK", DownloadSetting.getGlobalSettings().getString("setting_tag"))
		assertTrue(defaultFile("l.bin").exists())
	}
}
