package com.ss.android.socialbase.downloader.model;

import com.ss.android.socialbase.downloader.constants.DownloadStatus;
import com.ss.android.socialbase.downloader.exception.BaseException;

/**
 * Stand-in for the downloader library: the state of one download.
 */
public class DownloadInfo {
    private final int id;
    private volatile String url;
    private volatile String savePath;
    private volatile String name;
    private volatile int status = DownloadStatus.UNKNOWN;
    private volatile long curBytes;
    private volatile long totalBytes;
    private volatile long throttleNetSpeed;
    private volatile BaseException lastError;

    public DownloadInfo(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCurBytes() {
        return curBytes;
    }

    public void setCurBytes(long curBytes) {
        this.curBytes = curBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /** Bytes per second, 0 for no limit. */
    public long getThrottleNetSpeed() {
        return throttleNetSpeed;
    }

    public void setThrottleNetSpeed(long throttleNetSpeed) {
        this.throttleNetSpeed = throttleNetSpeed;
    }

    public BaseException getLastError() {
        return lastError;
    }

    public void setLastError(BaseException lastError) {
        this.lastError = lastError;
    }
}
