package com.ss.android.socialbase.downloader.depend;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the downloader library: opens the HTTP request of a download.
 */
public interface IDownloadHttpService {
    IDownloadHttpConnection downloadWithConnection(String url, Map<String, String> headers) throws IOException;

    /** One opened response; end() releases it. */
    interface IDownloadHttpConnection {
        int getResponseCode();

        long getContentLength();

        InputStream getInputStream() throws IOException;

        void end();
    }
}
