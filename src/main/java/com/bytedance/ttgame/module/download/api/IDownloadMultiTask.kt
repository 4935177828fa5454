/*
 * DownloadMultiTask implements it; start resets its started and deleted state, and delete makes
 * every file task delete its file.
 */
package com.bytedance.ttgame.module.download.api

/**
 * Several files downloaded as one task.
 */
interface IDownloadMultiTask {
	fun subscribe(listener: IDownloadMultiListener)

	fun start()

	fun pause()

	/** Stops every file's download and removes the files. */
	fun delete()
}
