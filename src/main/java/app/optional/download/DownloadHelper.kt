/*
 * Helpers shared by the download code derive a save directory, task ids and a user agent. They
 * also translate the downloader's statuses and exceptions into the SDK's own codes and report
 * status events through the main internal service. The only mutable state is the cached app name,
 * next to the lazily built user agent. getDownloadId falls back on getDownloadDir when no save
 * path is given.
 */
package app.optional.download

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.IGameSdkConfigService
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.exception.DownloadHttpException
import com.ss.android.socialbase.downloader.utils.DownloadUtils
import org.json.JSONObject
import timber.log.Timber

object DownloadHelper {
	/**
	 * Built once on first access, e.g. "gsdk (Linux; U; Android 13)"; with an empty release string
	 * it becomes "gsdk (Linux; U; Android)".
	 */
	val userAgent: String by lazy {
		StringBuilder().apply {
			append("gsdk")
			append(" (Linux; U; Android")
			if (!TextUtils.isEmpty(Build.VERSION.RELEASE)) {
				append(" ")
				append(Build.VERSION.RELEASE)
			}
			append(")")
		}.toString()
	}
	
	/**
	 * Null when the context is null or the platform gives no external files dir; a creation
	 * exception is only logged, and the path is still returned.
	 */
	fun getDownloadDir(context: Context?): String? {
		context?.getExternalFilesDir("download")?.let { file ->
			if (!file.exists()) {
				try {
					file.mkdir()
				} catch (e: Exception) {
					Timber.tag("Download_Module").e(e)
				}
			}
			return file.absolutePath
		}
		return null
	}
	
	/**
	 * Status becomes the event category, and url plus the SDK open id go under "extra". Error
	 * fields are added only for status 1, and org.json drops a key whose value is null. The config
	 * service must be registered for the !! to pass; without the main internal service nothing is
	 * sent.
	 */
	fun reportStatus(status: Int, url: String, errorCode: Int? = null, errorMsg: String? = null) {
		val categoryJson = JSONObject().put("status", status)
		val metricJson = JSONObject().apply {
			put("url", url)
			put("sdk_open_id", ModuleManager.getService(IGameSdkConfigService::class.java)!!.uniqueId)
			if (status == 1) {
				put("error_code", errorCode)
				put("error_msg", errorMsg)
			}
		}
		val extraJson = JSONObject().put("extra", metricJson)
		ModuleManager.getService(IMainInternalService::class.java)?.monitorEvent(
			"gsdk_download_status_all",
			categoryJson,
			null,
			extraJson
		)
	}
	
	/**
	 * A null receiver gives null; a null url or fileName becomes an empty string.
	 */
	fun DownloadStatusInfo?.toDownloadData() = this?.let {
		DownloadData(
			url ?: "",
			status,
			fileName ?: "",
			downloadedSize,
			totalSize
		)
	}
	
	/**
	 * Listed downloader codes win whatever the exception class, so 1047 gives 4403 even for an
	 * HTTP exception; a null exception gives 9999.
	 */
	fun BaseException?.toErrorData() = when (this?.errorCode) {
		null -> ErrorData(9999, "error_unknown")
		// ============================ 公共错误 ============================
		// 公共错误 读写异常
		1001, 1028, 1029, 1035, 1037, 1063 -> ErrorData(1999, "error_unknown_local_io")
		// 公共错误 下载临时文件不存在
		1005 -> ErrorData(1104, "error_temp_file_not_exist")
		// 公共错误 空间不足
		1006 -> ErrorData(1001, "error_insufficient_space")
		// 公共错误 无SD卡写入权限
		1050 -> ErrorData(1000, "error_no_storage_permission")
		// 公共错误 获取可用空间异常
		1052 -> ErrorData(1002, "error_get_available_space")
		
		// ============================ 网络访问相关错误 ============================
		// 网络错误 错误的URL
		1062 -> ErrorData(3003, "error_url_invalid")
		// 网络错误 设置了只允许Wifi下载
		1013 -> ErrorData(3002, "error_only_wifi")
		// 网络错误 网络不可用
		1049 -> ErrorData(3001, "error_network_not_available")
		// 网络错误 无网络访问权限
		1019 -> ErrorData(3000, "error_no_access_network_permission")
		
		// 网络错误 Https数据错误
		1011 -> ErrorData(3100, "error_https_data")
		
		// 网络错误 网络超时
		1023, 1048 -> ErrorData(3200, "error_network_time_out")
		
		// 网络错误 协议问题
		1061 -> ErrorData(3220, "error_protocol")
		
		// 网络错误 unknown host
		1055 -> ErrorData(3210, "error_unknown_host")
		
		// 网络错误 连接异常
		1022, 1041, 1042 -> ErrorData(3299, "error_unknown_network_connection")
		
		// http错误 403
		1047 -> ErrorData(4403, "error_http_403")
		
		// ============================ 本地异常相关错误 ============================
		// 本地异常错误 出现异常
		1026, 1045, 1046, 1066, 1043 -> ErrorData(2999, "error_unknown_local_except_io")
		
		// 本地异常错误 文件预检查失败
		1070 -> ErrorData(2000, "error_pre_check_file_length_failed")
		
		// 本地异常错误 md5校验失败
		1034 -> ErrorData(2001, "error_md5_invalid")
		
		// 本地异常错误 总Bytes为0
		1044 -> ErrorData(2002, "error_total_bytes_zero")
		
		// 本地异常错误 当前Bytes 不等于 总Bytes
		1027 -> ErrorData(2003, "error_cur_bytes_not_equals_total_bytes")
		
		// ============================ 下载准备错误 ============================
		// 路径相关错误 路径不合法
		1031 -> ErrorData(1101, "error_illegal_save_path")
		
		// 路径相关错误 下载保存目录创建失败
		1030 -> ErrorData(1102, "error_save_path_create_failed")
		
		// 路径相关错误 下载临时文件创建失败
		1036 -> ErrorData(1103, "error_temp_file_create_failed")
		
		// 路径相关错误 下载目录创建失败
		1053 -> ErrorData(1106, "error_target_dir_mkdir_failed")
		
		// 路径相关错误 临时文件拷贝到正式文件失败
		1038 -> ErrorData(1105, "error_temp_file_to_target_file_failed")
		
		else -> {
			// Only unlisted codes reach here: an HTTP exception is judged by its status, e.g. 502
			// gives 4999. Any other exception gives 3999 when the downloader counts it as a
			// network error, else 9999.
			when (this) {
				// ============================ Http错误 ============================
				is DownloadHttpException -> when (httpStatusCode) {
					// http错误 500
					500 -> ErrorData(4500, "error_http_500")
					// http错误 401
					401 -> ErrorData(4401, "error_http_401")
					// http错误 416
					416 -> ErrorData(4416, "error_http_416")
					// http错误 404
					404 -> ErrorData(4404, "error_http_404")
					// 其他未知Http错误
					else -> ErrorData(4999, "error_unknown_http")
				}
				// ============================ 网络错误 ============================
				else -> if (DownloadUtils.isNetworkError(this)) {
					ErrorData(3999, "error_unknown_network")
				} else {
					// ============================ 未知错误 ============================
					ErrorData(9999, "error_unknown")
				}
			}
		}
	}
	
	// Maps the downloader's task status to the SDK's status code
	fun mapStatusCode(status: Int): Int {
		// -7, -5, 0 and 1 all give 0, -6 and -3 both give 2, and any unlisted value such as 3
		// gives 1.
		return when (status) {
			-7, -5, 0, 1 -> 0
			-6, -3 -> 2
			-4 -> 5
			-2 -> 4
			-1 -> 3
			5 -> 6
			7 -> 7
			else -> 1
		}
	}
	
	/**
	 * A non-empty taskKey replaces the url, so configs sharing key and save path resolve to the
	 * same downloader id.
	 */
	fun getDownloadId(config: DownloadConfig): Int {
		val savePath = if (TextUtils.isEmpty(config.filePath)) {
			getDownloadDir(config.context)
		} else {
			config.filePath
		}
		val url = if (TextUtils.isEmpty(config.taskKey)) {
			config.url
		} else {
			config.taskKey
		}
		return Downloader.getInstance(config.context).getDownloadId(url, savePath)
	}
	
	/**
	 * The result depends on the order of the configs, and an empty md5 result gives 0.
	 */
	fun computeTaskId(configList: MutableList<DownloadConfig>): Int {
		val sb = StringBuilder()
		for (config in configList) {
			sb.append(config.url + config.filePath)
		}
		val taskIdKey = DownloadUtils.md5Hex(sb.toString())
		return if (TextUtils.isEmpty(taskIdKey)) 0 else taskIdKey.hashCode()
	}

	/**
	 * The label is cached in appName, and each call with a context retries while the cache is
	 * empty; any failure is printed and yields the empty string.
	 */
	fun getAppName(context: Context?): String {
		if (TextUtils.isEmpty(appName) && context != null) {
			try {
				val packageInfo = context.packageManager.getPackageInfo(
					context.packageName,
					0
				)
				val labelRes = packageInfo.applicationInfo!!.labelRes
				appName = context.resources.getString(labelRes)
			} catch (e: Throwable) {
				e.printStackTrace()
			}
		}
		return appName
	}
	
	private var appName: String = ""
	
	data class ErrorData(
		val errorCode: Int,
		val errorMsg: String?,
	)
}
