package com.bytedance.ttgame.module.download.api

/**
 * A multi-file download at an event, with its files' sizes summed; errorCode and errorMsg are set
 * on failure.
 */
data class DownloadMultiStatusInfo(
	val taskId: Int,
	val status: Int,
	val downloadedSize: Long,
	val totalSize: Long,
	val notificationName: String?,
	val errorCode: Int = 0,
	val errorMsg: String? = null,
)
