/*
 * Implemented by subscribers. DownloadTask calls every subscriber for each downloader event, and
 * DownloadMultiTask combines these per-file events into its multi events.
 */
package com.bytedance.ttgame.module.download.api

/**
 * What one file's download tells its subscribers.
 */
interface IDownloadListener {
	fun onStart(downloadStatusInfo: DownloadStatusInfo)

	fun onPause(downloadStatusInfo: DownloadStatusInfo)

	fun onDelete(downloadStatusInfo: DownloadStatusInfo)

	fun onProgress(downloadStatusInfo: DownloadStatusInfo)

	fun onSuccess(downloadStatusInfo: DownloadStatusInfo)

	/** The info carries the error code and message. */
	fun onFailed(downloadStatusInfo: DownloadStatusInfo)
}
