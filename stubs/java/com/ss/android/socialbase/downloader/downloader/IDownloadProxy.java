package com.ss.android.socialbase.downloader.downloader;

import android.app.Notification;

/**
 * Stand-in for the downloader library: the state of its download service.
 */
public interface IDownloadProxy {
    boolean isServiceAlive();

    boolean isServiceForeground();

    void startForeground(int id, Notification notification);

    void stopForeground(boolean removeNotification, boolean force);
}
