/*
 * Immutable once built. The builder fixes context and url, and the other three may stay null,
 * which DownloadTask treats like empty: it then uses the default dir and the url's last path
 * segment. With a taskKey set, a url without a last segment names its file by that key.
 */
package com.bytedance.ttgame.module.download.api

import android.content.Context

/**
 * One file to download: its url, and where to save it (by default the download dir and the url's
 * last path segment). A taskKey stands for the url in the task's id.
 */
class DownloadConfig private constructor(
	val context: Context,
	val url: String,
	val filePath: String?,
	val fileName: String?,
	val taskKey: String?,
) {
	class Builder(private val context: Context, private val url: String) {
		private var filePath: String? = null
		private var fileName: String? = null
		private var taskKey: String? = null

		fun setFilePath(filePath: String?) = apply { this.filePath = filePath }

		fun setFileName(fileName: String?) = apply { this.fileName = fileName }

		fun setTaskKey(taskKey: String?) = apply { this.taskKey = taskKey }

		fun build() = DownloadConfig(context, url, filePath, fileName, taskKey)
	}
}
