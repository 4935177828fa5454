package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import com.ss.android.socialbase.downloader.depend.IDownloadSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the downloader library: the app context, the installed settings and the pool that
 * runs the downloads.
 */
public class DownloadComponentManager {
    private static volatile Context appContext;
    private static volatile IDownloadSettings downloadSetting;
    private static ThreadPoolExecutor mixDefaultThreadExecutor;

    public static void setAppContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public static void setDownloadSetting(IDownloadSettings settings) {
        downloadSetting = settings;
    }

    public static IDownloadSettings getDownloadSetting() {
        return downloadSetting;
    }

    /** Five threads until resized; idle ones end after a minute. */
    public static synchronized ExecutorService getMixDefaultThreadExecutor() {
        if (mixDefaultThreadExecutor == null) {
            mixDefaultThreadExecutor = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), runnable -> new Thread(runnable, "DownloadThreadPool"));
            mixDefaultThreadExecutor.allowCoreThreadTimeOut(true);
        }
        return mixDefaultThreadExecutor;
    }
}
