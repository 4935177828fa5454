/*
 * Drives multi-file downloads end to end under Robolectric against the test host's file server. It
 * checks the combined events a Recorder collects and the notification posted for the task. The
 * helpers build a task from server paths with the title Game pack, compute the id that the task
 * and its notification share, and poll the shadow notification manager until the content view
 * shows an expected text. Notification tests serve files slowly so that a pause lands
 * mid-download. The click test hands started-service intents to NotificationService by hand,
 * because Robolectric only records started services.
 */
package com.bytedance.ttgame.module.download

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.optional.download.DownloadHelper
import app.optional.download.NotificationIds
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadMultiTask
import com.bytedance.ttgame.module.download.notification.NotificationService
import com.ss.android.socialbase.downloader.impls.DownloadProxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MultiDownloadTest {
	private val test = TestHost()
	private val notificationManager = test.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

	/**
	 * Runs after every test, failed ones included, so each test starts from a new host.
	 */
	@After
	fun tearDown() = test.shutdown()

	/**
	 * Calls init before the configs are built. The Recorder is subscribed after the task exists,
	 * beside any notification listener the task added itself.
	 */
	private fun multiTask(vararg paths: String, notify: Boolean = false): Pair<IDownloadMultiTask, Recorder> {
		test.init()
		val configs = paths.map { DownloadConfig.Builder(test.app, test.url(it)).build() }.toMutableList()
		val task = test.service.obtainDownloadMultiTask(DownloadMultiConfig(test.app, configs, "Game pack", notify))
		val recorder = Recorder()
		task.subscribe(recorder)
		return task to recorder
	}

	/** A 256 KB file served slowly, as a task with a notification, and that task's id. */
	private fun slowTaskWithNotification(path: String): Triple<IDownloadMultiTask, Recorder, Int> {
		test.files.add(path, 256 * 1024)
		// The slow flag keeps the download running long enough to pause it and to see the
		// notification part way through; the 256 KB size gives the size text its /256 KB ending.
		test.files.slow = true
		val (task, recorder) = multiTask(path, notify = true)
		return Triple(task, recorder, taskId(path))
	}

	/**
	 * Builds the same configs again to get the id computeTaskId gives; the notification is posted
	 * under that id.
	 */
	private fun taskId(vararg paths: String) =
		DownloadHelper.computeTaskId(paths.map { DownloadConfig.Builder(test.app, test.url(it)).build() }.toMutableList())

	private fun View.text(viewId: Int) = requireViewById<TextView>(viewId).text.toString()

	/** The notification posted for the task, once its layout shows what is asked. */
	private fun awaitNotification(taskId: Int, shows: (View) -> Boolean): Pair<Notification, View> = waitFor {
		// Gives null until a notification exists and its inflated view passes the check, so the
		// wait keeps polling.
		shadowOf(notificationManager).getNotification(taskId)?.let { notification ->
			val view = notification.contentView.apply(test.app, FrameLayout(test.app))
			(notification to view).takeIf { shows(view) }
		}
	}

	private fun awaitNotification(taskId: Int, viewId: Int, text: String) = awaitNotification(taskId) { it.text(viewId) == text }

	private fun startService(intent: Intent) =
		Robolectric.buildService(NotificationService::class.java, intent).create().startCommand(0, 1)

	@Test
	fun filesDownloadAsOneTaskWithSummedSizes() {
		test.files.add("/one.bin", 30_000)
		test.files.add("/two.bin", 12_000)
		val (task, recorder) = multiTask("/one.bin", "/two.bin")

		task.start()

		val success = recorder.await<DownloadMultiStatusInfo>("success")
		// The sizes are summed, 30_000 + 12_000 = 42_000 of 42_000. Status 2 is the mapped
		// success, and the error fields keep their defaults, 0 and null.
		assertEquals(DownloadMultiStatusInfo(taskId("/one.bin", "/two.bin"), 2, 42_000, 42_000, "Game pack"), success)
		// Gives late events time to arrive, so the counts below would catch a second success or
		// start.
		Thread.sleep(200)
		// Two files, yet one success and one start: success needs both slots done, and start fires
		// once per run.
		assertEquals(1, recorder.all<DownloadMultiStatusInfo>("success").size)
		assertEquals(1, recorder.all<DownloadMultiStatusInfo>("start").size)
		// The sums never overrun, since a file not heard from yet adds 0 to both sides.
		assertTrue(recorder.all<DownloadMultiStatusInfo>("progress").all { it.downloadedSize <= it.totalSize })
	}

	@Test
	fun theNotificationShowsProgressAndResumeWhenPaused() {
		val (task, recorder, id) = slowTaskWithNotification("/slow.bin")

		task.start()
		val (downloading, view) = awaitNotification(id) {
			// The size text ends with the file's 256 KB total, which is the sum over this single
			// file.
			it.text(NotificationIds.getStatusTextId()) == "Downloading" && it.text(NotificationIds.getSizeTextId()).endsWith("/256 KB")
		}
		assertEquals("Game pack", view.text(NotificationIds.getTitleId()))
		// No action button while downloading.
		assertEquals(View.GONE, view.requireViewById<View>(NotificationIds.getActionButtonId()).visibility)
		// Progress is posted on the default channel; the failure test expects a different channel.
		assertEquals("id_gsdk_download_default", downloading.channelId)
		// Posting the progress notification puts the downloader's service in the foreground.
		assertTrue(DownloadProxy.get(false).isServiceForeground)

		// Pauses only after some bytes have arrived, so the paused bar below lies strictly between
		// 0 and 100.
		waitFor { recorder.all<DownloadMultiStatusInfo>("progress").firstOrNull { it.downloadedSize > 0 } }
		task.pause()
		val (_, paused) = awaitNotification(id, NotificationIds.getStatusTextId(), "Paused")
		val button = paused.requireViewById<TextView>(NotificationIds.getActionButtonId())
		assertEquals(View.VISIBLE, button.visibility)
		assertEquals("Resume", button.text.toString())
		// Strictly inside the range, since bytes arrived but the slow file cannot have finished.
		assertTrue(paused.requireViewById<ProgressBar>(NotificationIds.getProgressBarId()).progress in 1 until 100)
	}

	@Test
	fun resumeAndContentClicksReachTheTask() {
		val (task, recorder, id) = slowTaskWithNotification("/click.bin")
		task.start()
		// Pauses right after start; awaiting Paused then confirms the pause reached the
		// notification.
		task.pause()
		val (_, paused) = awaitNotification(id, NotificationIds.getStatusTextId(), "Paused")

		// The click only sends the button's intent; the next line runs that intent in
		// NotificationService.
		paused.requireViewById<View>(NotificationIds.getActionButtonId()).performClick()
		// The intent the click started resumes the task once the service handles it, so success
		// can follow.
		startService(shadowOf(test.app).nextStartedService)

		recorder.await<DownloadMultiStatusInfo>("success")
		// Success also switches the notification to its completion tip.
		val (complete, _) = awaitNotification(id, NotificationIds.getTipTextId(), "Download complete")
		// Handing the content intent's saved intent to the service dismisses the completed
		// notification, as the wait below checks.
		startService(shadowOf(complete.contentIntent).savedIntent)
		waitUntil { shadowOf(notificationManager).getNotification(id) == null }
	}

	@Test
	fun aFailedDownloadNotifiesOnTheAlertingChannel() {
		// This path is never added to the server; the single-file test sees such a path fail with
		// error_http_404.
		val (task, recorder) = multiTask("/absent.bin", notify = true)

		task.start()

		// The file's error code reaches the combined event through summary's error argument.
		assertEquals(4404, recorder.await<DownloadMultiStatusInfo>("failed").errorCode)
		val (failed, _) = awaitNotification(taskId("/absent.bin"), NotificationIds.getTipTextId(), "Download failed")
		// Failures go on a different channel from progress.
		assertEquals("id_gsdk_download_strong", failed.channelId)
	}
}
