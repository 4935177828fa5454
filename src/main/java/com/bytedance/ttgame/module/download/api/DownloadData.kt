package com.bytedance.ttgame.module.download.api

/**
 * What a query tells of one file's download.
 */
data class DownloadData(
	val url: String,
	val status: Int,
	val fileName: String,
	val downloadedSize: Long,
	val totalSize: Long,
)
