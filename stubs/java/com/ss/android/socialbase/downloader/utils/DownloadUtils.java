package com.ss.android.socialbase.downloader.utils;

import com.ss.android.socialbase.downloader.exception.BaseException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the downloader library's helpers.
 */
public class DownloadUtils {
    /** Error codes the downloader raises for failures of the network. */
    private static final List<Integer> NETWORK_ERROR_CODES = Arrays.asList(1022, 1023, 1041, 1042, 1048, 1049, 1055, 1056);

    /** The MD5 digest of the text in lower-case hex, or null for null. */
    public static String md5Hex(String text) {
        if (text == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNetworkError(BaseException e) {
        return e != null && NETWORK_ERROR_CODES.contains(e.getErrorCode());
    }
}
