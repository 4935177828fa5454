package com.ss.android.socialbase.downloader.depend;

import org.json.JSONObject;

/**
 * Stand-in for the downloader library: receives one event for each finished, failed or cancelled
 * download.
 */
public interface IDownloadMonitorListener {
    void monitorEvent(String event, JSONObject data);
}
