/*
 * Wraps an underlying downloader behind IDownloadService. Setup runs once: either
 * initDownloadMonitor calls init directly, or the first call into checkInit does it, using the app
 * context and SDK config from IMainInternalService. init wires the monitor's environment provider
 * and registers a settings listener. It also merges default keys into the downloader's settings
 * JSON, starts the Downloader and sizes its shared thread pool. Every URL-based call builds a
 * DownloadConfig and goes through obtainDownloadTask, which caches one task per computed id in a
 * concurrent map, so repeated calls reuse the same task object.
 */
package com.bytedance.ttgame.module.download

import android.content.Context

import com.bytedance.news.common.settings.LazyConfig
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiTask
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.bytedance.ttgame.sdk.module.utils.AppInfoUtil
import com.bytedance.ttgame.sdk.module.utils.I18nUtils
import com.ss.android.socialbase.downloader.depend.IDownloadSettings
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.downloader.DownloaderBuilder

import app.optional.download.DownloadConfigProvider
import app.optional.download.DownloadHelper
import app.optional.download.DownloadHttpService
import app.optional.download.DownloadMonitor
import app.optional.download.DownloadMultiTask
import app.optional.download.DownloadSettings
import app.optional.download.DownloadTask
import app.optional.download.SettingsFetcher

import app.wrapper_setting_manager.SettingManager
import app.wrapper_setting_manager.SettingsResult
import app.wrapper_setting_manager.SettingsUpdateListener
import app.wrapper_setting_manager.SettingsWrapper

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

import timber.log.Timber

internal class DownloadService : IDownloadService {

    /**
     * 基于该Service的下载相关配置挂载到新的本地配置通道。
     */
    private var mIndividualManager: SettingManager? = null

    /**
     * Task limit, starting at 5. The setter keeps it within 1 to 20, and init pushes it into the
     * shared executor's pool sizes.
     */
    private val downloadingTaskCountMax = AtomicInteger(5)


    /**
     * Single-file tasks keyed by DownloadHelper.getDownloadId. Only obtainDownloadTask inserts,
     * and it always inserts DownloadTask instances, which is why the cast on lookup holds.
     */
    private var mDownloadTaskMap = ConcurrentHashMap<Int, IDownloadTask>()

    /**
     * Multi-file tasks keyed by DownloadHelper.computeTaskId over the config list.
     */
    private var mDownloadMultiTaskMap = ConcurrentHashMap<Int, IDownloadMultiTask>()

    /**
     * Set by init, or by startDownload if it is still null. While it is null, pause, resume,
     * delete, throttle and query do nothing, and query returns null.
     */
    private var mContext: Context? = null

    /**
     * Applies the first remote settings delivery, then unregisters itself, so later deliveries are
     * not applied by this listener.
     */
    private val mSettingsUpdateListener = object : SettingsUpdateListener {
        override fun onSettingsUpdate(settingsResult: SettingsResult?) {
            try {
                // A missing result or a missing section becomes an empty object, so the defaults
                // below are still applied.
                val result = settingsResult?.getSettingsJson()
                    ?: JSONObject()
                val settings = result.optJSONObject("gsdk_download_config")
                    ?: JSONObject()
                // Defaults fill only absent keys, so values from the server win over them.
                putDefaultSetting(settings)

                DownloadComponentManager.setDownloadSetting(SettingsHolder(settings))
                val maxTaskCount =
                    settings.optInt("max_downloading_task_count", 5)
                setDownlodingTaskCountMax(maxTaskCount)

                //sync to downloader settings
                DownloadSettings.getInstance().setSettings(settings)
            } catch (th: Throwable) {
                // Any failure above is logged and swallowed, and the unregister below still runs.
                Timber.tag(TAG).e("catch throwable, error message is ${th.message}")
            }

            mIndividualManager?.let {
                it.unregisterListener(this)
            }
        }
    }

    /**
     * Eager setup path. It does not check isInit, so calling it after lazy setup has already
     * happened runs init a second time.
     */
    fun initDownloadMonitor(app: Context?, sdkConfig: SdkConfig?) {
        Timber.i("DownloaderInitTest, DownloadService#initDownloadMonitor")
        init(app, sdkConfig)
        isInit = true
    }

    /**
     * Adds each listed key only if the JSON lacks it.
     */
    private fun putDefaultSetting(downloadSettings: JSONObject) {
        putSetting(downloadSettings, "setting_tag", "GSDK")
        putSetting(downloadSettings, "monitor_download_connect", 1)
        putSetting(downloadSettings, "monitor_download_io", 1)
        putSetting(downloadSettings, "download_failed_check_net", 1)
        putSetting(downloadSettings, "opt_network_check", 1)
        putSetting(downloadSettings, "opt_file_exist_check", 1)

        putSetting(downloadSettings, "sync_strategy", 1)
        putSetting(downloadSettings, "sync_interval_ms_fg", 10000)
        putSetting(downloadSettings, "sync_interval_ms_bg", 4000)
        putSetting(downloadSettings, "flush_buffer_size_byte", 65536)
        putSetting(downloadSettings, "retry_delay_time", 200)
        putSetting(downloadSettings, "connect_timeout", 10000)
        putSetting(downloadSettings, "io_timeout", 10000)

        // An existing nested bugfix object is changed in place, so the put on the outer key is
        // then a no-op. A new object is only stored when none existed.
        var bugfix = downloadSettings.optJSONObject("bugfix")
        if (null == bugfix) {
            bugfix = JSONObject()
        }
        putSetting(bugfix, "default", 1)
        putSetting(downloadSettings, "bugfix", bugfix)


    }

    /**
     * Existing keys are never overwritten, including ones set by earlier calls.
     */
    private fun putSetting(settings: JSONObject, key: String, value: Any) {
        if (!settings.has(key)) {
            settings.put(key, value)
        }
    }

    /**
     * Always returns 0. The callback is subscribed before start, so it is attached before the task
     * runs.
     */
    override fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?): Int {
        checkInit()
        if (mContext == null) {
            mContext = configInfo.context
        }
        val downloadTask = obtainDownloadTask(configInfo)
        if (callback != null) {
            downloadTask.subscribe(callback)
        }
        downloadTask.start()
        return 0
    }

    /**
     * Builds a config from the URL alone. If a cached task has the same id, updateConfig hands it
     * this URL-only config before it is paused.
     */
    override fun pauseDownload(url: String): Int {
        mContext?.let { context ->
            obtainDownloadTask(DownloadConfig.Builder(context, url).build()).pause()
        }
        return 0
    }

    /**
     * Unlike pause, this calls checkInit first. Lazy setup can set mContext, so a resume can work
     * before any startDownload.
     */
    override fun resumeDownload(url: String): Int {
        checkInit()
        mContext?.let { context ->
            obtainDownloadTask(DownloadConfig.Builder(context, url).build()).start()
        }
        return 0
    }

    override fun deleteDownload(url: String): Int {
        mContext?.let { context ->
            obtainDownloadTask(DownloadConfig.Builder(context, url).build()).delete(true)
        }
        return 0
    }

    /**
     * The return inside let leaves the method, so null is returned only when there is no context.
     */
    override fun queryDownloadInfo(url: String): DownloadData? {
        mContext?.let { context ->
            val downloadStatusInfo = obtainDownloadTask(DownloadConfig.Builder(context, url).build()).queryDownloadInfo()
            return with(DownloadHelper) { downloadStatusInfo.toDownloadData() }
        }
        return null
    }

    override fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean {
        // The limit is clamped to the range 1 to 20, for example 0 becomes 1, 8 stays 8 and 30
        // becomes 20. The log shows the unclamped input.
        val taskCount = min(max(1, maxTaskCount), 20)
        downloadingTaskCountMax.set(taskCount)
        Timber.tag(TAG).i("setDownloadingTaskCountMax $maxTaskCount")
        try {
            val defaultThreadExecutor = DownloadComponentManager.getMixDefaultThreadExecutor()
            if (defaultThreadExecutor is ThreadPoolExecutor) {
                defaultThreadExecutor.run {
                    val value = downloadingTaskCountMax.get()
                    // Core and maximum pool size are set to the same value, so the shared executor
                    // runs exactly that many threads. An exception here is only logged. The
                    // clamped value stays in downloadingTaskCountMax, and the method still returns
                    // true. The maximum is raised first when the pool grows, as the core size
                    // may not pass it.
                    if (value > maximumPoolSize) maximumPoolSize = value
                    corePoolSize = value
                    maximumPoolSize = value
                }
            }
        } catch (th: Exception) {
            Timber.tag(TAG).e("catch Exception, error message is ${th.message}")
        }
        return true
    }

    /**
     * Reports the executor's actual core size when it is a ThreadPoolExecutor, which can differ
     * from the stored value if the setter's pool update threw.
     */
    override fun getDownlodingTaskCountMax(): Int {
        val defaultThreadExecutor = DownloadComponentManager.getMixDefaultThreadExecutor()
        return if (defaultThreadExecutor is ThreadPoolExecutor) {
            defaultThreadExecutor.corePoolSize
        } else {
            downloadingTaskCountMax.get()
        }
    }

    override fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long) {
        mContext?.let { context ->
            obtainDownloadTask(DownloadConfig.Builder(context, url).build()).setThrottleNetSpeed(throttleNetSpeed)
        }
    }

    override fun obtainDownloadTask(downloadConfig: DownloadConfig): IDownloadTask {
        checkInit()
        // The cache key comes from the config, so two configs share a task only if getDownloadId
        // gives the same id for both.
        val id = DownloadHelper.getDownloadId(downloadConfig)
        val downloadTask = mDownloadTaskMap[id]
        if (downloadTask != null) {
            (downloadTask as DownloadTask).updateConfig(downloadConfig)
            return downloadTask
        }
        // The id is passed both as a number and as its string form, for example 42 and "42".
        val newTask = DownloadTask(downloadConfig, id, id.toString())
        mDownloadTaskMap[id] = newTask
        return newTask
    }

    override fun obtainDownloadMultiTask(downloadMultiConfig: DownloadMultiConfig): IDownloadMultiTask {
        checkInit()
        // The id covers the whole config list, and an existing task receives the new
        // DownloadMultiConfig through setConfig.
        val id = DownloadHelper.computeTaskId(downloadMultiConfig.configList)
        val downloadMultiTask = mDownloadMultiTaskMap[id]
        if (downloadMultiTask != null) {
            (downloadMultiTask as DownloadMultiTask).setConfig(downloadMultiConfig)
            return downloadMultiTask
        }
        val newTask = DownloadMultiTask(downloadMultiConfig)
        mDownloadMultiTaskMap[id] = newTask
        return newTask
    }

    /**
     * Returns null for ids that obtainDownloadMultiTask has not created.
     */
    fun getDownloadMultiTask(id: Int): IDownloadMultiTask? {
        return mDownloadMultiTaskMap[id]
    }

    /**
     * Lazy setup path. If IMainInternalService is absent, init receives a null context and null
     * config.
     */
    private fun checkInit() {
        if (!isInit) {
            val mainInternalService = ModuleManager.getService(IMainInternalService::class.java)
            init(mainInternalService?.getAppContext(), mainInternalService?.getSdkConfig())
            isInit = true
        }
    }

    /**
     * Order of steps: the monitor provider, then the settings subscription, then Downloader.init
     * with the defaulted settings, and finally the pool sizing.
     */
    private fun init(context: Context?, sdkConfig: SdkConfig?) {
        Timber.i("DownloaderInitTest, DownloadService#init")
        mContext = context
        //initModuleSetting
        DownloadMonitor.getInstance().setConfigProvider(DownloadEnvProvider(context, sdkConfig))

        //initWithSettingsManager
        run {
            // Uses the same name as the JSON section that the listener reads.
            mIndividualManager = SettingManager.getInstance(SETTINGS_ID)
            mIndividualManager?.run {
                // The SettingsWrapper is built only when the manager first asks for it, using
                // SettingsFetcher as its source.
                this.setLazyConfig(object : LazyConfig<SettingsWrapper> {
                    override fun create(): SettingsWrapper = SettingsWrapper.Builder()
                            .setContext(context)
                            .setProvider(SettingsFetcher())
                            .build()
                })
                //setting变更分发
                this.registerListener(mSettingsUpdateListener, true)
                //开始获取setting
                this.fetchSettings(true)
            }
        }

        // initDownloader
        run {
            val settingsManager = DownloadSettings.getInstance()
            // Defaults are merged into the settings object held by DownloadSettings before
            // Downloader.init, so the downloader starts with them. The listener later replaces
            // this object through setSettings.
            val settings = settingsManager.settings

            putDefaultSetting(settings)

            Timber.i("DownloaderInitTest, Downloader#init")
            Downloader.init(DownloaderBuilder(context)
                    .downloadMonitorListener(DownloadMonitor.getInstance())
                    .httpService(DownloadHttpService())
                    .downloadSetting(DownloadSettingsHolder(settings)))

            // Applies the current limit, 5 unless a settings update already changed it, to the
            // shared executor once the downloader has been initialized.
            setDownlodingTaskCountMax(downloadingTaskCountMax.get())
        }

    }


    /**
     * Supplies app and device identity to DownloadMonitor. A missing context or config yields 0 or
     * an empty string instead of failing.
     */
    class DownloadEnvProvider(private val context: Context?, private val sdkConfig: SdkConfig?) : DownloadConfigProvider {
        override fun getVersionCode(): Long {
            return context?.let { AppInfoUtil.getAppVersionCode(it) } ?: 0
        }

        override fun getDeviceId(): String {
            val mainInternalService = ModuleManager.getService(IMainInternalService::class.java)
            return mainInternalService?.getDeviceId() ?: ""
        }

        override fun getAppId(): String {
            return sdkConfig?.appId ?: ""
        }

        override fun getChannel(): String {
            return "GSDK"
        }

        override fun getContext(): Context? {
            return context
        }

        override fun getVersionName(): String {
            return context?.let { AppInfoUtil.getAppVersionName(it) } ?: ""
        }

        override fun getPackageName(): String {
            return sdkConfig?.packageName ?: ""
        }

        /**
         * Returns a single domain only for the i18n flavor, picked by region, and null otherwise.
         */
        override fun getDomains(): Array<String>? {
            if (isI18nFlavor()) {
                return if (I18nUtils.isAmerica()) {
                    arrayOf(AMERICA_DOMAIN)
                } else {
                    arrayOf(SINGAPORE_DOMAIN)
                }
            }
            return null
        }

    }

    /**
     * Wraps the given JSON without copying it, so later changes to that object are seen through
     * get.
     */
    class SettingsHolder(private val settings: JSONObject) : IDownloadSettings {
        override fun get(): JSONObject {
            return settings
        }
    }

    /**
     * Behaves the same as SettingsHolder. This type is the one passed to DownloaderBuilder in
     * init.
     */
    class DownloadSettingsHolder(private val settings: JSONObject) : IDownloadSettings {
        override fun get(): JSONObject {
            return settings
        }
    }

    companion object {
        const val TAG = "DownloadService"

        const val SETTINGS_ID = "gsdk_download_config"
        const val AMERICA_DOMAIN = "monitor-us.example"
        const val SINGAPORE_DOMAIN = "monitor-sg.example"
        /**
         * Lives in the companion object, so once any instance has set it, no instance runs lazy
         * setup again.
         */
        private var isInit = false
    }
}
