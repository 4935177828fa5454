/*
 * notifyAsync and cancelAsync hand every request to the notify thread. Progress posts (status 1)
 * are shown at once or dropped. Other statuses pass through scheduleNotification, which spaces
 * posts using the shared lastNotifyTime and either shows them at once or parks them in
 * pendingNotifications for a delayed show. showNotification may lend an ongoing notification to
 * the download service for foreground use. cancelNotification releases it and refreshes another
 * tracked ProgressNotification so that task can take the slot. The timing and foreground fields
 * are static, so every instance shares them.
 */
package app.optional.download;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.ss.android.socialbase.downloader.downloader.IDownloadProxy;
import com.ss.android.socialbase.downloader.impls.DownloadProxy;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

import java.text.DecimalFormat;

/**
 * Posts download notifications on one background thread, spaces them out, and lends at most one
 * ongoing notification to the download service as its foreground notification. Its static members
 * give the builder on the right channel, readable sizes and the app icon.
 */
public class NotificationHelper {
    /**
     * Handed to each patch-proxy guard below.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Each channel is created once per process and then cached. Builders only need the returned
     * id.
     */
    private static NotificationChannel defaultChannel = null;
    private static NotificationChannel strongChannel = null;

    private NotificationManager notificationManager;

    private DelayedTaskRunner notifyThread;
    /**
     * Holds the newest notification waiting for a delayed show, keyed by task id. While a key
     * holds an entry, no second delayed show is queued for it.
     */
    private final SparseArray<Notification> pendingNotifications = new SparseArray<>(2);
    /**
     * The reserved time of the latest scheduled post, which may lie in the future.
     * scheduleNotification measures the gap from here.
     */
    private static volatile long lastNotifyTime = 0;
    /**
     * A copy of the last scheduled time. Only the status 1 path in notifyAsync reads it.
     */
    private static volatile long nextNotifyTime = 0;
    private static long minIntervalMillis = 900;

    /**
     * -1 means foreground use is off, 0 means the slot is free, and any other value is the task
     * whose notification was handed to startForeground.
     */
    private static int foregroundTaskId = -1;
    /**
     * Cleared in cancelNotification when the service is found not to be foreground. Nothing here
     * sets it back to true.
     */
    private static boolean foregroundAllowed = true;

    public NotificationHelper() {
        startNotifyThread();
        // With the setting at its default of 1, a -1 slot becomes 0 (free), and any other value
        // leaves foreground use off. Because the field is static, a later instance never resets a
        // slot that is already claimed.
        final int isServiceForeground = DownloadSetting.getGlobalSettings()
                .optInt("download_service_foreground", 1);
        if (isServiceForeground == 1 && foregroundTaskId == -1) {
            foregroundTaskId = 0;
        }
    }

    /**
     * Cached from the first context seen. Later contexts are not used for this lookup.
     */
    private NotificationManager getNotificationManager(Context context) {
        if (notificationManager == null) {
            notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private void startNotifyThread() {
        if (notifyThread == null) {
            notifyThread = new DelayedTaskRunner("DownloaderNotifyThread");
            notifyThread.start();
        }
    }

    void notifyAsync(final Context context, final int taskId, final Notification notification,
                     final int status) {
        // Requests with a null context, a null notification or task id 0 are dropped before they
        // reach the thread.
        if (notifyThread != null && context != null && taskId != 0 && notification != null) {
            notifyThread.post(() -> {
                final NotificationManager notificationManager =
                        getNotificationManager(context);
                if (notificationManager != null) {
                    // Progress (status 1) is never queued. It is shown only if more than
                    // minIntervalMillis has passed since the last scheduled time, and dropped
                    // otherwise. Example: if a scheduled post reserved time 10,000, a progress
                    // post at 10,500 is dropped and one at 10,901 is shown.
                    if (status == 1) {
                        if (System.currentTimeMillis() - nextNotifyTime > minIntervalMillis) {
                            showNotification(notificationManager, taskId, notification);
                        }
                    } else if (status != 4 && status != 2) {
                        scheduleNotification(notificationManager, taskId, notification);
                    } else {
                        scheduleNotification(notificationManager, taskId, notification);
                    }
                }
            });
        }
    }

    void cancelAsync(final Context context, final int taskId) {
        if (notifyThread != null && context != null && taskId != 0) {
            notifyThread.post(() -> {
                final NotificationManager notificationManager =
                        getNotificationManager(context);
                if (notificationManager != null) {
                    cancelNotification(notificationManager, taskId);
                }
            });
        }
    }

    /**
     * If a delayed show is already queued for this task, swapping the stored notification is
     * enough, because the queued runnable reads the newest one when it fires.
     */
    private void scheduleNotification(final NotificationManager notificationManager,
                                      final int taskId, Notification notification) {
        synchronized (pendingNotifications) {
            final int index = pendingNotifications.indexOfKey(taskId);
            if (index >= 0 && index < pendingNotifications.size()) {
                pendingNotifications.setValueAt(index, notification);
                return;
            }
        }

        // Keep notifications at least minIntervalMillis apart, delaying by at most 20 seconds.
        long notifyAfter = minIntervalMillis - (System.currentTimeMillis() - lastNotifyTime);
        if (notifyAfter <= 0) {
            notifyAfter = 0;
        }
        if (notifyAfter > 20 * 1000) {
            notifyAfter = 20 * 1000;
        }
        // Reserving the slot ahead of time makes back-to-back calls queue up instead of landing
        // together. Example with 900 ms: the last post was 300 ms ago, so this one waits 600 ms
        // and lastNotifyTime becomes now + 600. A second call right away gets 900 - (now - (now +
        // 600)) = 1500 ms.
        lastNotifyTime = System.currentTimeMillis() + notifyAfter;
        nextNotifyTime = lastNotifyTime;

        // After the clamp above, zero is the only value that is not delayed. It shows the
        // notification on the current thread at once.
        if (notifyAfter <= 0) {
            showNotification(notificationManager, taskId, notification);
        } else {
            if (notifyThread != null) {
                synchronized (pendingNotifications) {
                    pendingNotifications.put(taskId, notification);
                }

                notifyThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPendingNotification(notificationManager, taskId);
                    }
                }, notifyAfter);
            }
        }
    }

    /**
     * Reads and removes the entry under one lock. A racing scheduleNotification therefore either
     * replaces the entry before the read or starts a fresh delayed show after it.
     */
    private void showPendingNotification(NotificationManager notificationManager, int taskId) {
        final Notification pendingNotification;
        synchronized (pendingNotifications) {
            pendingNotification = pendingNotifications.get(taskId);
            pendingNotifications.remove(taskId);
        }

        if (pendingNotification != null) {
            showNotification(notificationManager, taskId, pendingNotification);
        }
    }

    private void showNotification(final NotificationManager notificationManager,
                                  final int taskId, final Notification notification) {
        // The foreground slot is claimed only while it is free (0) and the download service is
        // alive but not yet foreground. The normal notify below runs in every case, so the
        // notification is posted either way.
        if (shouldRunForeground(taskId, notification)) {
            try {
                if (foregroundTaskId == 0) {
                    IDownloadProxy downloadProxy = DownloadProxy.get(false);
                    if (downloadProxy.isServiceAlive() && !downloadProxy.isServiceForeground()) {
                        foregroundTaskId = taskId;
                        downloadProxy.startForeground(taskId, notification);
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else if (foregroundTaskId == taskId && (notification.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
            cancelNotification(notificationManager, taskId);
        }
        try {
            final long curTime = System.currentTimeMillis();
            // Only moves the time forward, so a slot that scheduleNotification reserved in the
            // future is kept.
            if (lastNotifyTime < curTime) {
                lastNotifyTime = curTime;
            }
            notificationManager.notify(taskId, notification);
        } catch (Throwable throwable) {

        }
    }

    /**
     * A notification qualifies only when foreground use is allowed, the slot is free rather than
     * -1 or taken, the notification is ongoing, and on API 26 and up it carries a channel id. A
     * builder made without a channel, as in the fallback in createBuilder, never qualifies.
     */
    private boolean shouldRunForeground(final int taskId, Notification notification) {
        if (!foregroundAllowed) {
            return false;
        }
        if (foregroundTaskId == taskId) {
            return false;
        }
        if (foregroundTaskId != 0) {
            return false;
        }
        if ((notification.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (TextUtils.isEmpty(notification.getChannelId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * For the foreground owner, this frees the slot, stops foreground mode and cancels the
     * notification. Then, if foreground use is still allowed, another tracked task is picked to
     * take over. For any other task, the notification is simply cancelled.
     */
    private void cancelNotification(NotificationManager notificationManager, int taskId) {
        if (foregroundTaskId == taskId) {
            foregroundTaskId = 0;
            try {
                IDownloadProxy downloadProxy = DownloadProxy.get(false);
                // If the service is no longer foreground at this point, foreground use is turned
                // off for good and the hand-over below is skipped.
                if (!downloadProxy.isServiceForeground()) {
                    foregroundAllowed = false;
                }
                downloadProxy.stopForeground(false, true);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            try {
                notificationManager.cancel(taskId);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            if (!foregroundAllowed) {
                return;
            }
            try {
                ProgressNotification other = null;
                SparseArray<ProgressNotification> tasks =
                        DownloadNotifier.getInstance().getTasks();
                if (tasks != null) {
                    // Scans DownloadNotifier's tasks from the highest index down and takes the
                    // first one other than the task being cancelled.
                    for (int index = tasks.size() - 1; index >= 0; index--) {
                        final ProgressNotification task = tasks.valueAt(index);
                        if (task != null) {
                            final int curTaskId = task.getTaskId();
                            if (curTaskId != taskId && curTaskId != foregroundTaskId) {
                                other = task;
                                break;
                            }
                        }
                    }
                }
                if (other != null) {
                    int otherTaskId = other.getTaskId();
                    try {
                        // The chosen task's notification is cancelled, and refresh rebuilds and
                        // posts it again. That post reaches showNotification on this thread while
                        // the slot is free, so it can become the new foreground notification.
                        notificationManager.cancel(otherTaskId);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    other.refresh();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else {
            try {
                notificationManager.cancel(taskId);
            } catch (Throwable throwable) {

            }
        }
    }

    /**
     * Notification ids 2 and 3 are treated as alerting. Before API 26 they get
     * Notification.DEFAULT_ALL for sound, vibration and lights. From API 26 they use the
     * high-importance channel, and other ids use the default one.
     */
    public static NotificationCompat.Builder createBuilder(Context context, int notificationId) {
        // A non-null result from the patch proxy replaces the whole method. Each static method
        // below opens with the same guard.
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context, notificationId}, null, changeQuickRedirect, true, "2417d3b494efc427b2134728c763ce73");
        if (proxyResult != null) {
            return (NotificationCompat.Builder) proxyResult.result;
        }
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context);
            if (notificationId == 2 || notificationId == 3) {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
        } else {
            // ProgressNotification passes its status as this id, so statuses 2 and 3 land on the
            // high-importance channel. The channel is created before any notification names it.
            String channelId = (notificationId == 2 || notificationId == 3) ? ensureStrongChannel(context) : ensureDefaultChannel(context);
            try {
                builder = new NotificationCompat.Builder(context, channelId);
            } catch (NoSuchMethodError e) {
                builder = new NotificationCompat.Builder(context);
            }
        }
        return builder;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static String ensureDefaultChannel(@NonNull Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, "b1bc8a22da1475fe4e30fbd38d5dbc47");
        if (proxyResult != null) {
            return (String) proxyResult.result;
        }
        try {
            if (defaultChannel == null) {
                // The default channel is silent and shows no badge. The id is returned even if
                // creating the channel threw.
                defaultChannel = new NotificationChannel("id_gsdk_download_default", "channel_gsdk_download", NotificationManager.IMPORTANCE_DEFAULT);
                defaultChannel.setSound(null, null);
                defaultChannel.setShowBadge(false);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(defaultChannel);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return "id_gsdk_download_default";
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static String ensureStrongChannel(@NonNull Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, "cb3187a3e43453ccc316bd178307d946");
        if (proxyResult != null) {
            return (String) proxyResult.result;
        }
        try {
            if (strongChannel == null) {
                // High importance with vibration, under the same visible name as the default
                // channel.
                strongChannel = new NotificationChannel("id_gsdk_download_strong", "channel_gsdk_download", NotificationManager.IMPORTANCE_HIGH);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                strongChannel.enableVibration(true);
                notificationManager.createNotificationChannel(strongChannel);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return "id_gsdk_download_strong";
    }

    /**
     * Reports whether a color resource equals the first attribute of a style, both chosen through
     * NotificationIds. Returns false before API 21, on a null context and on any failure. A
     * missing attribute reads as 0.
     */
    public static boolean isThemeColorMatched(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, "209ac318147c6fbae46f25f9b72adcec");
        if (proxyResult != null) {
            return (Boolean) proxyResult.result;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH || context == null) {
            return false;
        }
        TypedArray typedArray = null;
        try {
            int color = context.getResources().getColor(NotificationIds.getColorResId());
            int[] attrs = {NotificationIds.getColorAttrId(), NotificationIds.getExtraAttrId()};
            typedArray = context.obtainStyledAttributes(NotificationIds.getStyleResId(), attrs);
            boolean matched = color == typedArray.getColor(0, 0);
            try {
                typedArray.recycle();
            } catch (Throwable th) {
            }
            return matched;
        } catch (Throwable th) {
            if (typedArray != null) {
                try {
                    typedArray.recycle();
                } catch (Throwable th2) {
                }
            }
            return false;
        }
    }

    /**
     * Always keeps up to two decimals. For example, 1,600 bytes gives 1600 / 1024 = 1.5625, shown
     * as "1.56 KB".
     */
    public static String formatSize(long sizeInBytes) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{sizeInBytes}, null, changeQuickRedirect, true, "f84b806ebe5b435a4a3764a03793f134");
        if (proxyResult != null) {
            return (String) proxyResult.result;
        }
        return formatSizeAdaptive(sizeInBytes, true);
    }

    /**
     * Without decimals, KB, MB and B are rounded to whole numbers, while GB and TB still keep two.
     * So 1,600 bytes gives "2 KB", but 1,610,612,736 bytes stays "1.5 GB".
     */
    public static String formatSizeAdaptive(long sizeInBytes, boolean keepDecimalPartIfZero) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{sizeInBytes, keepDecimalPartIfZero ? (byte) 1 : 0}, null, changeQuickRedirect, true, "ebeec71c6a35bbcc663dd2fc4ee96bba");
        if (proxyResult != null) {
            return (String) proxyResult.result;
        }
        long[] unitSizes = {1099511627776L, 1073741824, 1048576, 1024L, 1};
        String[] unitNames = {"TB", "GB", "MB", "KB", "B"};
        String formatted = null;
        // Zero and negative sizes both return "0 B".
        if (sizeInBytes < 1) {
            return "0 " + unitNames[unitNames.length - 1];
        }
        // Units run from largest to smallest, so the first match is the largest fitting unit.
        for (int i = 0; i < unitSizes.length; i++) {
            if (sizeInBytes >= unitSizes[i]) {
                formatted = formatSizeUnit(sizeInBytes, unitSizes[i], unitNames[i], keepDecimalPartIfZero);
                break;
            }
        }
        return formatted;
    }

    private static String formatSizeUnit(long size, long unitSize, String units, boolean keepDecimalPartIfZero) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{size, unitSize, units, keepDecimalPartIfZero ? (byte) 1 : 0}, null, changeQuickRedirect, true, "dd24c87e9f37b418033859001c100bf8");
        if (proxyResult != null) {
            return (String) proxyResult.result;
        }
        // Byte values are used as they are, and larger units divide into a double. DecimalFormat
        // rounds half to even by default, so 2.5 KB without decimals prints "2 KB".
        double value = unitSize > 1 ? (double) size / unitSize : size;
        return (keepDecimalPartIfZero || "GB".equals(units) || "TB".equals(units)) ? new DecimalFormat("#.##").format(value) + " " + units : new DecimalFormat("#").format(value) + " " + units;
    }

    /**
     * Returns the application's icon resource, or 0 when the context is null, the package info is
     * missing or the lookup throws. ProgressNotification skips setting the icon when it gets 0.
     */
    public static int getAppIconResId(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, "577b267b7de4a7c34f1e30939fb0edca");
        if (proxyResult != null) {
            return (Integer) proxyResult.result;
        }
        ApplicationInfo applicationInfo = null;
        if (context == null) {
            return 0;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            if (packageManager != null) {
                applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            }
            if (applicationInfo == null) {
                return 0;
            }
            return applicationInfo.icon;
        } catch (Throwable th) {
            return 0;
        }
    }
}
