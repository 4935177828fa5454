/*
 * DownloadTask implements it under one fixed downloader id, so start, pause, delete, query and
 * throttle all address the same download, and its subscribers hear only that download's events.
 */
package com.bytedance.ttgame.module.download.api

/**
 * One file's download.
 */
interface IDownloadTask {
	fun subscribe(listener: IDownloadListener)

	/** Starts the download, or resumes a paused one. */
	fun start()

	fun pause()

	/** Stops the download; deleteFile also removes its file. */
	fun delete(deleteFile: Boolean)

	/** Null while the download has never started. */
	fun queryDownloadInfo(): DownloadStatusInfo?

	fun setThrottleNetSpeed(throttleNetSpeed: Long)
}
