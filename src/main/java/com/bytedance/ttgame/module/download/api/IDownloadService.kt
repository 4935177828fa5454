/*
 * Calls that take a url act on the download that url names. The tests see
 * setDownlodingTaskCountMax clamp 50 to 20 and 0 to 1, still returning true, and resize the
 * downloader's pool to the clamped count. obtainDownloadTask and obtainDownloadMultiTask hand back
 * tasks for the listener-based API.
 */
package com.bytedance.ttgame.module.download.api

/**
 * The download service that the host takes from ModuleManager. Files are found by url in the
 * default download dir.
 */
interface IDownloadService {
	fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?): Int

	fun pauseDownload(url: String): Int

	fun resumeDownload(url: String): Int

	fun deleteDownload(url: String): Int

	fun queryDownloadInfo(url: String): DownloadData?

	/** How many downloads run at once, 1 to 20. */
	fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean

	fun getDownlodingTaskCountMax(): Int

	/** Holds the download to that many bytes a second. */
	fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long)

	fun obtainDownloadTask(downloadConfig: DownloadConfig): IDownloadTask

	fun obtainDownloadMultiTask(downloadMultiConfig: DownloadMultiConfig): IDownloadMultiTask
}
