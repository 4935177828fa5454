/*
 * This stub keeps its jobs only in an in-memory map, so no download record outlives the process,
 * and it fetches each file over a single connection; the library keeps its download records in a
 * database and can split one download into several chunks.
 */
package com.ss.android.socialbase.downloader.downloader;

import static com.ss.android.socialbase.downloader.constants.DownloadStatus.CANCELED;
import static com.ss.android.socialbase.downloader.constants.DownloadStatus.DOWNLOADING;
import static com.ss.android.socialbase.downloader.constants.DownloadStatus.FAILED;
import static com.ss.android.socialbase.downloader.constants.DownloadStatus.PAUSED;
import static com.ss.android.socialbase.downloader.constants.DownloadStatus.SUCCEEDED;
import static com.ss.android.socialbase.downloader.constants.DownloadStatus.WAITING;

import android.content.Context;

import com.ss.android.socialbase.downloader.depend.IDownloadHttpService;
import com.ss.android.socialbase.downloader.depend.IDownloadHttpService.IDownloadHttpConnection;
import com.ss.android.socialbase.downloader.depend.IDownloadListener;
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.exception.DownloadHttpException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.utils.DownloadUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the downloader library: a small downloader that really downloads. Each download
 * runs on the mix pool, fetches through the given http service, continues a partial temp file with
 * a Range request, holds the set speed, and moves the temp file into place at the end.
 */
public class Downloader {
    private static final int NO_REQUEST = 0;
    private static final int PAUSE_REQUEST = 1;
    private static final int CANCEL_REQUEST = 2;

    private static volatile Downloader instance;
    private static volatile boolean initialized;
    private static volatile IDownloadHttpService httpService;
    private static volatile IDownloadMonitorListener monitorListener;

    private final Map<Integer, Job> jobs = new ConcurrentHashMap<>();

    public static void init(DownloaderBuilder builder) {
        DownloadComponentManager.setAppContext(builder.context);
        DownloadComponentManager.setDownloadSetting(builder.downloadSetting);
        httpService = builder.httpService;
        monitorListener = builder.monitorListener;
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Downloader getInstance(Context context) {
        if (instance == null) {
            synchronized (Downloader.class) {
                if (instance == null) {
                    instance = new Downloader();
                }
            }
        }
        return instance;
    }

    /** The same url and save path always give the same id. */
    public int getDownloadId(String url, String savePath) {
        return DownloadUtils.md5Hex(url + File.separator + savePath).hashCode();
    }

    /**
     * Starts the download, or resumes it. A waiting or running one goes on; a finished one whose
     * file is still there succeeds at once.
     */
    public void download(int id, String url, String savePath, String name, IDownloadListener listener) {
        Job job = job(id);
        boolean saved;
        synchronized (job) {
            int status = job.info.getStatus();
            job.listener = listener;
            if (status == WAITING || status == DOWNLOADING) {
                return;
            }
            job.info.setUrl(url);
            job.info.setSavePath(savePath);
            job.info.setName(name);
            saved = status == SUCCEEDED && job.target().exists();
            if (!saved) {
                job.request = NO_REQUEST;
                job.info.setLastError(null);
                job.info.setStatus(WAITING);
            }
        }
        if (saved) {
            listener.onSuccessed(job.info);
        } else {
            DownloadComponentManager.getMixDefaultThreadExecutor().execute(job);
        }
    }

    public void pause(int id) {
        Job job = jobs.get(id);
        if (job == null) {
            return;
        }
        synchronized (job) {
            if (job.info.getStatus() == DOWNLOADING) {
                job.request = PAUSE_REQUEST;
                return;
            }
            if (job.info.getStatus() != WAITING) {
                return;
            }
            job.info.setStatus(PAUSED);
        }
        job.listener.onPause(job.info);
    }

    /** Stops the download; deleteFile also removes what it saved. */
    public void cancel(int id, boolean deleteFile) {
        Job job = jobs.get(id);
        if (job == null) {
            return;
        }
        synchronized (job) {
            job.deleteFile = deleteFile;
            if (job.info.getStatus() == DOWNLOADING) {
                job.request = CANCEL_REQUEST;
                return;
            }
            job.info.setStatus(CANCELED);
        }
        job.canceled();
    }

    public DownloadInfo getDownloadInfo(int id) {
        Job job = jobs.get(id);
        return job == null ? null : job.info;
    }

    /** Holds the download to that many bytes a second from now on; 0 lifts the limit. */
    public void setThrottleNetSpeed(int id, long bytesPerSecond) {
        job(id).info.setThrottleNetSpeed(bytesPerSecond);
    }

    private Job job(int id) {
        return jobs.computeIfAbsent(id, key -> new Job(new DownloadInfo(key)));
    }

    private static class Job implements Runnable {
        final DownloadInfo info;
        volatile IDownloadListener listener;
        volatile int request;
        volatile boolean deleteFile;

        Job(DownloadInfo info) {
            this.info = info;
        }

        File target() {
            return new File(info.getSavePath(), info.getName());
        }

        File temp() {
            return new File(info.getSavePath(), info.getName() + ".tmp");
        }

        @Override
        public void run() {
            synchronized (this) {
                if (info.getStatus() != WAITING) {
                    return;
                }
                info.setStatus(DOWNLOADING);
            }
            listener.onStart(info);
            try {
                if (!fetch() || request == CANCEL_REQUEST) {
                    stopped();
                    return;
                }
            } catch (BaseException e) {
                info.setLastError(e);
                info.setStatus(FAILED);
                monitor("download_failed");
                listener.onFailed(info, e);
                return;
            }
            info.setStatus(SUCCEEDED);
            monitor("download_success");
            listener.onSuccessed(info);
        }

        private void stopped() {
            boolean canceled;
            synchronized (this) {
                canceled = request == CANCEL_REQUEST;
                info.setStatus(canceled ? CANCELED : PAUSED);
            }
            if (canceled) {
                canceled();
            } else {
                listener.onPause(info);
            }
        }

        void canceled() {
            if (deleteFile && info.getSavePath() != null) {
                temp().delete();
                target().delete();
            }
            monitor("download_canceled");
            if (listener != null) {
                listener.onCanceled(info);
            }
        }

        /** False when a pause or cancel stopped it. */
        private boolean fetch() throws BaseException {
            String url = info.getUrl();
            checkUrl(url);
            if (info.getSavePath() == null) {
                throw new BaseException(1031, "No save path");
            }
            File dir = new File(info.getSavePath());
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new BaseException(1030, "Can't create " + dir);
            }
            File temp = temp();
            long offset = temp.length();
            Map<String, String> headers = new HashMap<>();
            if (offset > 0) {
                headers.put("Range", "bytes=" + offset + "-");
            }
            IDownloadHttpConnection connection = null;
            long length;
            try {
                connection = httpService.downloadWithConnection(url, headers);
                int code = connection.getResponseCode();
                if (code == 403) {
                    throw new BaseException(1047, "HTTP 403");
                }
                if (code != 200 && code != 206) {
                    throw new DownloadHttpException(1004, code, "HTTP " + code);
                }
                if (code == 200) {
                    // The server sent the whole file, so the temp file starts over.
                    offset = 0;
                }
                length = connection.getContentLength();
                info.setCurBytes(offset);
                info.setTotalBytes(length < 0 ? 0 : offset + length);
                if (!transfer(connection.getInputStream(), temp, offset)) {
                    return false;
                }
            } catch (IOException e) {
                throw networkError(e);
            } finally {
                if (connection != null) {
                    connection.end();
                }
            }
            if (length >= 0 && info.getCurBytes() != info.getTotalBytes()) {
                throw new BaseException(1027, "Got " + info.getCurBytes() + " of " + info.getTotalBytes() + " bytes");
            }
            info.setTotalBytes(info.getCurBytes());
            File target = target();
            if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                throw new BaseException(1038, "Can't move " + temp + " to " + target);
            }
            return true;
        }

        private boolean transfer(InputStream in, File temp, long offset) throws BaseException, IOException {
            OutputStream out;
            try {
                out = new FileOutputStream(temp, offset > 0);
            } catch (IOException e) {
                throw new BaseException(1036, e.toString());
            }
            try {
                byte[] buffer = new byte[8192];
                long cur = offset;
                long windowLimit = -1;
                long windowStart = 0;
                long windowBytes = 0;
                long lastProgress = 0;
                while (request == NO_REQUEST) {
                    int read = in.read(buffer);
                    if (read < 0) {
                        return true;
                    }
                    try {
                        out.write(buffer, 0, read);
                    } catch (IOException e) {
                        throw new BaseException(1001, e.toString());
                    }
                    cur += read;
                    info.setCurBytes(cur);
                    long limit = info.getThrottleNetSpeed();
                    if (limit != windowLimit) {
                        windowLimit = limit;
                        windowStart = System.currentTimeMillis();
                        windowBytes = 0;
                    }
                    windowBytes += read;
                    if (limit > 0) {
                        sleepUntil(windowStart + windowBytes * 1000 / limit);
                    }
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 100) {
                        lastProgress = now;
                        listener.onProgress(info);
                    }
                }
                return false;
            } finally {
                out.close();
            }
        }

        private void monitor(String event) {
            IDownloadMonitorListener monitor = monitorListener;
            if (monitor == null) {
                return;
            }
            JSONObject data = new JSONObject();
            try {
                data.put("download_id", info.getId()).put("url", info.getUrl()).put("name", info.getName())
                        .put("status", info.getStatus()).put("cur_bytes", info.getCurBytes())
                        .put("total_bytes", info.getTotalBytes());
                BaseException error = info.getLastError();
                if (error != null) {
                    data.put("error_code", error.getErrorCode()).put("error_msg", error.getMessage());
                }
            } catch (JSONException ignored) {
            }
            monitor.monitorEvent(event, data);
        }
    }

    private static void checkUrl(String url) throws BaseException {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (uri.getHost() != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                return;
            }
        } catch (Exception ignored) {
        }
        throw new BaseException(1062, "Bad URL: " + url);
    }

    private static BaseException networkError(IOException e) {
        if (e instanceof UnknownHostException) {
            return new BaseException(1055, e.toString());
        }
        if (e instanceof SocketTimeoutException) {
            return new BaseException(1048, e.toString());
        }
        if (e instanceof ConnectException) {
            return new BaseException(1041, e.toString());
        }
        return new BaseException(1056, e.toString());
    }

    private static void sleepUntil(long time) {
        long wait = time - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
