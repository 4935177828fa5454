package com.bytedance.ttgame.module.download.api

/**
 * One file's download at an event; errorCode and errorMsg are set on failure.
 */
data class DownloadStatusInfo(
	val url: String?,
	val status: Int,
	val fileName: String?,
	val downloadedSize: Long,
	val totalSize: Long,
	val errorCode: Int = 0,
	val errorMsg: String? = null,
)
