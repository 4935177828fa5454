/*
 * Adapts one downloader download to IDownloadListener. Downloader callbacks become
 * DownloadStatusInfo values with mapped status codes and go to every subscriber. Success and
 * failure are also reported through DownloadHelper.reportStatus, as 0 for success and as 1 with
 * the mapped error for failure. All calls reach the downloader for the current config's context
 * under the fixed id; updateConfig changes what the next start uses, but not the id.
 */
package app.optional.download

import android.net.Uri
import android.text.TextUtils
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo
import java.util.concurrent.CopyOnWriteArraySet
import com.ss.android.socialbase.downloader.depend.IDownloadListener as DownloaderListener

/**
 * One file's download through the downloader, under the id DownloadHelper.getDownloadId gives its
 * config. It saves to the config's file path, or else to the default download dir, under the
 * config's file name or else the url's last path segment.
 */
class DownloadTask(private var config: DownloadConfig, val id: Int, val key: String) : IDownloadTask {
	private val listeners = CopyOnWriteArraySet<IDownloadListener>()

	/**
	 * One listener object is passed on every start, and it reads the subscriber set at event time,
	 * so subscribers added later still hear events.
	 */
	private val downloaderListener = object : DownloaderListener {
		override fun onStart(info: DownloadInfo) = listeners.forEach { it.onStart(info.toStatusInfo()) }

		override fun onProgress(info: DownloadInfo) = listeners.forEach { it.onProgress(info.toStatusInfo()) }

		override fun onPause(info: DownloadInfo) = listeners.forEach { it.onPause(info.toStatusInfo()) }

		override fun onSuccessed(info: DownloadInfo) {
			DownloadHelper.reportStatus(0, info.url)
			listeners.forEach { it.onSuccess(info.toStatusInfo()) }
		}

		override fun onFailed(info: DownloadInfo, e: BaseException) {
			val error = with(DownloadHelper) { e.toErrorData() }
			DownloadHelper.reportStatus(1, info.url, error.errorCode, error.errorMsg)
			listeners.forEach { it.onFailed(info.toStatusInfo(error)) }
		}

		override fun onCanceled(info: DownloadInfo) = listeners.forEach { it.onDelete(info.toStatusInfo()) }
	}

	/**
	 * Looked up on each use, so an updated config's context takes effect.
	 */
	private val downloader: Downloader
		get() = Downloader.getInstance(config.context)

	fun updateConfig(config: DownloadConfig) {
		this.config = config
	}

	override fun subscribe(listener: IDownloadListener) {
		listeners.add(listener)
	}

	override fun start() {
		// A null or empty filePath falls back to the default download dir.
		val savePath = if (TextUtils.isEmpty(config.filePath)) {
			DownloadHelper.getDownloadDir(config.context)
		} else {
			config.filePath
		}
		val fileName = if (TextUtils.isEmpty(config.fileName)) {
			// Falls back to the url's last path segment: a url ending in /a.bin saves as a.bin.
			// With no segment at all, key is used.
			Uri.parse(config.url).lastPathSegment ?: key
		} else {
			config.fileName
		}
		// The same id is passed on every call, which is how a start after pause continues the same
		// download.
		downloader.download(id, config.url, savePath, fileName, downloaderListener)
	}

	override fun pause() {
		downloader.pause(id)
	}

	override fun delete(deleteFile: Boolean) {
		// The cancel reaches subscribers as onDelete, through onCanceled.
		downloader.cancel(id, deleteFile)
	}

	/**
	 * Null when the downloader holds no info for this id.
	 */
	override fun queryDownloadInfo(): DownloadStatusInfo? = downloader.getDownloadInfo(id)?.toStatusInfo()

	override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
		downloader.setThrottleNetSpeed(id, throttleNetSpeed)
	}

	/**
	 * The status goes through mapStatusCode, while name, curBytes and totalBytes fill fileName and
	 * the two sizes.
	 */
	private fun DownloadInfo.toStatusInfo(error: DownloadHelper.ErrorData? = null) = DownloadStatusInfo(
		url,
		DownloadHelper.mapStatusCode(status),
		name,
		curBytes,
		totalBytes,
		error?.errorCode ?: 0,
		error?.errorMsg,
	)
}
