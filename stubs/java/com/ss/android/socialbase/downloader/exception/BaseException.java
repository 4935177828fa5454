package com.ss.android.socialbase.downloader.exception;

/**
 * Stand-in for the downloader library: a download failure with the downloader's error code.
 */
public class BaseException extends Exception {
    private final int errorCode;

    public BaseException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
