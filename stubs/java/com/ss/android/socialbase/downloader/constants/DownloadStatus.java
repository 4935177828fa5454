package com.ss.android.socialbase.downloader.constants;

/**
 * Stand-in for the downloader library: the status of a download task.
 */
public final class DownloadStatus {
    public static final int UNKNOWN = 0;
    public static final int WAITING = 1;
    public static final int DOWNLOADING = 4;
    public static final int FAILED = -1;
    public static final int PAUSED = -2;
    public static final int SUCCEEDED = -3;
    public static final int CANCELED = -4;

    private DownloadStatus() {
    }
}
