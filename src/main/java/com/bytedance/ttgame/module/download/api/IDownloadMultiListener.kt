/*
 * DownloadMultiTask emits start once per run, pause only once no file runs, success once all files
 * succeed, failure for each failing file, and delete once from its own delete.
 */
package com.bytedance.ttgame.module.download.api

/**
 * What a multi-file download tells its subscribers, with the sizes summed over its files.
 */
interface IDownloadMultiListener {
	fun onMultiStart(downloadStatusInfo: DownloadMultiStatusInfo)

	fun onMultiPause(downloadStatusInfo: DownloadMultiStatusInfo)

	fun onMultiDelete(downloadStatusInfo: DownloadMultiStatusInfo)

	fun onMultiProgress(downloadStatusInfo: DownloadMultiStatusInfo)

	/** Once every file is done. */
	fun onMultiSuccess(downloadStatusInfo: DownloadMultiStatusInfo)

	fun onMultiFailed(downloadStatusInfo: DownloadMultiStatusInfo)
}
