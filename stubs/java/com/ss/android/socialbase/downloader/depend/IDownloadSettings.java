package com.ss.android.socialbase.downloader.depend;

import org.json.JSONObject;

/**
 * Stand-in for the downloader library: the settings installed in the downloader.
 */
public interface IDownloadSettings {
    JSONObject get();
}
