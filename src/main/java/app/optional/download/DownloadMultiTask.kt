/*
 * Combines one downloader task per config into a single task. Each file's listener records that
 * file's latest status in fileInfos at its index, then decides from all slots whether to emit a
 * combined event. That record-and-decide step runs under the task's own monitor, as do start and
 * delete when they reset started and deleted, so events arriving from file threads see a
 * consistent array. Sizes in every summary are sums over the slots, and a file not heard from yet
 * counts as 0.
 */
package app.optional.download

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiTask
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.ss.android.socialbase.downloader.constants.DownloadStatus
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Several files as one task, under the id DownloadHelper.computeTaskId gives their configs. Its
 * subscribers hear the files' events with the sizes summed: start once a start, pause once no file
 * runs, and success once every file is done. When its config asks for a notification, it
 * subscribes the notification's listener itself.
 */
class DownloadMultiTask(private var config: DownloadMultiConfig) : IDownloadMultiTask {
	/**
	 * Computed once from the initial configs; setConfig does not change it, so it keeps naming the
	 * same notification.
	 */
	val id = DownloadHelper.computeTaskId(config.configList)

	private val listeners = CopyOnWriteArraySet<IDownloadMultiListener>()

	/**
	 * One slot per config, by list index. A slot is null until that file's first event, and null
	 * again after delete.
	 */
	private val fileInfos = arrayOfNulls<DownloadStatusInfo>(config.configList.size)

	/**
	 * Makes sure only the first file start after a start, or after a full pause, emits
	 * onMultiStart.
	 */
	private var started = false

	/**
	 * Set by delete so that late events from the cancelled files neither refill fileInfos nor
	 * reach listeners; start clears it.
	 */
	private var deleted = false

	/**
	 * Stops the notification listener from being added twice when setConfig is called again.
	 */
	private var notifying = false

	private val tasks: List<IDownloadTask>

	init {
		// Throws if no download service is registered, since the per-file tasks come from it.
		val service = ModuleManager.getService(IDownloadService::class.java)!!
		// Each file task gets a listener bound to its own index, so its events land only in its
		// own slot.
		tasks = config.configList.mapIndexed { index, fileConfig ->
			service.obtainDownloadTask(fileConfig).also { it.subscribe(FileListener(index)) }
		}
		// A notification listener added here is in the set before any start, so it hears the first
		// events.
		subscribeNotification()
	}

	fun setConfig(config: DownloadMultiConfig) {
		this.config = config
		// Only adds a listener when showNotification is now on and none was added yet; turning it
		// off later removes nothing.
		subscribeNotification()
	}

	override fun subscribe(listener: IDownloadMultiListener) {
		listeners.add(listener)
	}

	override fun start() {
		synchronized(this) {
			// Reset so that a restart after a pause or delete emits onMultiStart again and accepts
			// file events.
			started = false
			deleted = false
		}
		// File tasks are started outside the lock, since their events take that lock in update.
		tasks.forEach { it.start() }
	}

	override fun pause() {
		tasks.forEach { it.pause() }
	}

	override fun delete() {
		synchronized(this) {
			deleted = true
			// With the slots cleared, the delete summary reports 0 of 0 bytes.
			fileInfos.fill(null)
		}
		tasks.forEach { it.delete(true) }
		// Per-file onDelete does nothing, so this single combined event is all that subscribers
		// get.
		val info = summary(DownloadHelper.mapStatusCode(DownloadStatus.CANCELED))
		listeners.forEach { it.onMultiDelete(info) }
	}

	private fun subscribeNotification() {
		if (config.showNotification && !notifying) {
			notifying = true
			listeners.add(DownloadNotifyListener(config.context, id))
		}
	}

	/**
	 * Builds a summary from the current slots. For example, files at 10_000 of 30_000 and 12_000
	 * of 12_000 give 22_000 of 42_000. The title falls back to the app's name when
	 * notificationName is null or empty. Only a failure passes an error; otherwise the code is 0
	 * and the message null.
	 */
	private fun summary(status: Int, error: DownloadStatusInfo? = null) = DownloadMultiStatusInfo(
		id,
		status,
		fileInfos.sumOf { it?.downloadedSize ?: 0 },
		fileInfos.sumOf { it?.totalSize ?: 0 },
		config.notificationName.takeUnless { it.isNullOrEmpty() } ?: DownloadHelper.getAppName(config.context),
		error?.errorCode ?: 0,
		error?.errorMsg,
	)

	/**
	 * Feeds one file's events into the shared slots; the file's own status becomes the combined
	 * status of any event it causes.
	 */
	private inner class FileListener(private val index: Int) : IDownloadListener {
		override fun onStart(downloadStatusInfo: DownloadStatusInfo) = update(downloadStatusInfo) {
			// Fires for the first file start only; a second file starting later emits nothing.
			if (!started) {
				started = true
				val info = summary(downloadStatusInfo.status)
				listeners.forEach { it.onMultiStart(info) }
			}
		}

		override fun onProgress(downloadStatusInfo: DownloadStatusInfo) = update(downloadStatusInfo) {
			// Every progress event from any file emits, with the sums taken over all slots.
			val info = summary(downloadStatusInfo.status)
			listeners.forEach { it.onMultiProgress(info) }
		}

		override fun onPause(downloadStatusInfo: DownloadStatusInfo) = update(downloadStatusInfo) {
			// Waiting (0) and downloading (1) files still run.
			if (fileInfos.none { it?.status == 0 || it?.status == 1 }) {
				started = false
				val info = summary(downloadStatusInfo.status)
				listeners.forEach { it.onMultiPause(info) }
			}
		}

		override fun onSuccess(downloadStatusInfo: DownloadStatusInfo) = update(downloadStatusInfo) {
			// Every slot must carry the success status, and a null slot fails the check, so
			// success fires once, on the last file's success.
			if (fileInfos.all { it?.status == downloadStatusInfo.status }) {
				val info = summary(downloadStatusInfo.status)
				listeners.forEach { it.onMultiSuccess(info) }
			}
		}

		override fun onFailed(downloadStatusInfo: DownloadStatusInfo) = update(downloadStatusInfo) {
			// Each failure emits at once, carrying that file's code and message; nothing here
			// stops the other files.
			val info = summary(downloadStatusInfo.status, downloadStatusInfo)
			listeners.forEach { it.onMultiFailed(info) }
		}

		/** The multi task's delete tells its subscribers itself. */
		override fun onDelete(downloadStatusInfo: DownloadStatusInfo) {
		}

		private fun update(downloadStatusInfo: DownloadStatusInfo, event: () -> Unit) {
			// Locks the outer task, the same monitor that start and delete use.
			synchronized(this@DownloadMultiTask) {
				// Events that arrive after delete are dropped until start clears the flag.
				if (!deleted) {
					fileInfos[index] = downloadStatusInfo
					event()
				}
			}
		}
	}
}
