/*
 * Checks the settings fetch and the monitor path end to end. It covers the settings reply the test
 * server gives, what gets stored in shared preferences and installed as the downloader's global
 * settings, and the defaults left on a failed fetch. It also checks the extra fields a finished
 * download's monitor event carries. System properties a test sets are cleared in tearDown.
 */
package com.bytedance.ttgame.module.download

import app.optional.download.SettingsFetcher
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.ss.android.socialbase.downloader.setting.DownloadSetting
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsAndMonitorTest {
	/**
	 * A var because the first test replaces the host to start the module again.
	 */
	private var test = TestHost()

	@After
	fun tearDown() {
		test.shutdown()
		System.clearProperty("gsdk.i18n")
		System.clearProperty("gsdk.region")
	}

	/**
	 * Reads the stored raw settings JSON, which is null until a fetch has succeeded.
	 */
	private fun stored() = test.app.getSharedPreferences("sp_gsdk_download_config", 0).getString("download_settings", null)

	@Test
	fun fetchedSettingsAreAppliedInstalledStoredAndReadOnTheNextStart() {
		test.files.settingsJson = """{"message":"success","data":{"settings":{"gsdk_download_config":""" +
			"""{"max_downloading_task_count":3,"progress_notify_duration":800,"bugfix":{"retry":0},"label":"game data, part 1"}}}}"""

		test.init()

		// Waits until the fetched settings are written, then parses them.
		val stored = JSONObject(waitFor { stored() })
		assertEquals(3, stored.getInt("max_downloading_task_count"))
		assertEquals(3, test.service.getDownlodingTaskCountMax())
		val installed = DownloadSetting.getGlobalSettings()
		assertEquals(800, installed.getInt("progress_notify_duration"))
		// Installed settings merge fetched keys over defaults: a tag is added, and bugfix keeps
		// its default 1 beside the fetched retry 0.
		assertEquals("GSDK", installed.getString("setting_tag"))
		assertEquals(1, installed.getJSONObject("bugfix").getInt("default"))
		assertEquals(0, installed.getJSONObject("bugfix").getInt("retry"))
		assertEquals("game data, part 1", installed.getString("label"))

		test.shutdown()
		test = TestHost()
		test.init()
		// A new host reads the stored settings on init, so the fetched value applies at once.
		assertEquals(800, DownloadSetting.getGlobalSettings().getInt("progress_notify_duration"))
	}

	@Test
	fun aFailingSettingsCallLeavesTheDefaults() {
		test.init()

		// After the one request is seen, the sleep gives any late result time to land before the
		// checks below find nothing changed.
		waitUntil { test.server.requestCount == 1 }
		Thread.sleep(300)
		// 5 tasks and a 10000 ms connect timeout are what remain when no settings were applied.
		assertEquals(5, test.service.getDownlodingTaskCountMax())
		val installed = DownloadSetting.getGlobalSettings()
		assertEquals(10000, installed.getInt("connect_timeout"))
		assertFalse(installed.has("max_downloading_task_count"))
	}

	@Test
	fun aSuccessReplyWithoutDataIsAFailedFetch() {
		test.files.settingsJson = """{"message":"success"}"""

		// A reply without data counts as failed even though its message says success.
		assertFalse(SettingsFetcher().loadSettings().success)
	}

	@Test
	fun aFinishedDownloadReportsTheAppsEnvironmentToTheHost() {
		// Set before init; the domain asserted below follows the region property.
		System.setProperty("gsdk.i18n", "true")
		System.setProperty("gsdk.region", "us")
		test.init()
		test.files.add("/m.bin", 4_000)
		val recorder = Recorder()

		test.service.startDownload(DownloadConfig.Builder(test.app, test.url("/m.bin")).build(), recorder)
		recorder.await<DownloadStatusInfo>("success")

		// single() also checks that the success event was sent only once.
		val event = test.host.events.single { it.serviceName == "download_success" }
		assertEquals(test.url("/m.bin"), event.category!!.getString("url"))
		assertEquals(4_000, event.category.getLong("total_bytes"))
		// The extra comes from DownloadMonitor's config provider.
		val extra = event.extra!!
		assertEquals("1128", extra.getString("app_id"))
		assertEquals("device-7", extra.getString("device_id"))
		assertEquals("GSDK", extra.getString("channel"))
		assertEquals(test.app.packageName, extra.getString("package_name"))
		assertEquals("monitor-us.example", extra.getJSONArray("domains").getString(0))
	}
}
