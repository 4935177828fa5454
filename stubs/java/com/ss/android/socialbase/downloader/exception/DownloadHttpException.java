package com.ss.android.socialbase.downloader.exception;

/**
 * Stand-in for the downloader library: a failure from an HTTP status the downloader can't use.
 */
public class DownloadHttpException extends BaseException {
    private final int httpStatusCode;

    public DownloadHttpException(int errorCode, int httpStatusCode, String message) {
        super(errorCode, message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
