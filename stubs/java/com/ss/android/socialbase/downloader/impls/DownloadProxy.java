package com.ss.android.socialbase.downloader.impls;

import android.app.Notification;

import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.downloader.IDownloadProxy;

/**
 * Stand-in for the downloader library's service proxy: no service runs here, so it keeps the
 * state one would have. Alive once the downloader is initialised, foreground between
 * startForeground and stopForeground.
 */
public class DownloadProxy implements IDownloadProxy {
    private static final DownloadProxy INSTANCE = new DownloadProxy();
    private volatile Notification foregroundNotification;

    /** There is one service; independentProcess is not used here. */
    public static IDownloadProxy get(boolean independentProcess) {
        return INSTANCE;
    }

    @Override
    public boolean isServiceAlive() {
        return Downloader.isInitialized();
    }

    @Override
    public boolean isServiceForeground() {
        return foregroundNotification != null;
    }

    @Override
    public void startForeground(int id, Notification notification) {
        // Only stores the notification; the library hands it to its service's startForeground.
        foregroundNotification = notification;
    }

    @Override
    public void stopForeground(boolean removeNotification, boolean force) {
        // Both flags are ignored here.
        foregroundNotification = null;
    }
}
