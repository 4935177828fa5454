package com.ss.android.socialbase.downloader.setting;

import com.ss.android.socialbase.downloader.depend.IDownloadSettings;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

import org.json.JSONObject;

/**
 * Stand-in for the downloader library: the settings installed in the downloader.
 */
public class DownloadSetting {
    /** The installed settings, or an empty object before any are installed. */
    public static JSONObject getGlobalSettings() {
        IDownloadSettings settings = DownloadComponentManager.getDownloadSetting();
        JSONObject json = settings == null ? null : settings.get();
        return json == null ? new JSONObject() : json;
    }
}
