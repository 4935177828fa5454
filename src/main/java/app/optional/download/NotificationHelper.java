package app.optional.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.downloader.IDownloadProxy;
import com.ss.android.socialbase.downloader.impls.DownloadProxy;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

/**
 * Posts download notifications on one background thread, spaces them out, and lends at most one
 * ongoing notification to the download service as its foreground notification.
 */
public class NotificationHelper {

    private NotificationManager notificationManager;

    private DelayedTaskRunner notifyThread;
    private final SparseArray<Notification> pendingNotifications = new SparseArray<>(2);
    private static volatile long lastNotifyTime = 0;
    private static volatile long nextNotifyTime = 0;
    private static long minIntervalMillis = 900;

    /**
     * -1 means foreground use is off by setting, 0 means the slot is free, and any other value is
     * the task that holds the slot.
     */
    private static int foregroundTaskId = -1;
    /**
     * Once cleared, it stays false for the process and no task is promoted again.
     */
    private static boolean foregroundAllowed = true;

    public NotificationHelper() {
        startNotifyThread();
        final int isServiceForeground = DownloadSetting.getGlobalSettings()
                .optInt("download_service_foreground", 1);
        if (isServiceForeground == 1 && foregroundTaskId == -1) {
            foregroundTaskId = 0;
        }
    }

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
        if (notifyThread != null && context != null && taskId != 0 && notification != null) {
            notifyThread.post(() -> {
                final NotificationManager notificationManager =
                        getNotificationManager(context);
                if (notificationManager != null) {
                    if (status == 1) {
                        // A progress update that comes too soon is dropped, not queued; the next
                        // progress tick replaces it.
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

    private void scheduleNotification(final NotificationManager notificationManager,
                                      final int taskId, Notification notification) {
        synchronized (pendingNotifications) {
            // A task that already has a delayed post only swaps its content; the runnable already
            // queued will show the newest one.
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
        // Reserves the future slot, so several calls in a row come out 900 ms apart.
        lastNotifyTime = System.currentTimeMillis() + notifyAfter;
        nextNotifyTime = lastNotifyTime;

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
                        cancelPending(notificationManager, taskId);
                    }
                }, notifyAfter);
            }
        }
    }

    private void cancelPending(NotificationManager notificationManager, int taskId) {
        final Notification pendingNotification;
        synchronized (pendingNotifications) {
            pendingNotification = pendingNotifications.get(taskId);
            // Clearing the entry lets the next schedule call start a fresh delay.
            pendingNotifications.remove(taskId);
        }

        if (pendingNotification != null) {
            showNotification(notificationManager, taskId, pendingNotification);
        }
    }

    private void showNotification(final NotificationManager notificationManager,
                                  final int taskId, final Notification notification) {
        // Promotion only happens while the slot is free and the service is alive but not yet
        // foreground.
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
            // Never moves lastNotifyTime back before a reserved future slot.
            if (lastNotifyTime < curTime) {
                lastNotifyTime = curTime;
            }
            notificationManager.notify(taskId, notification);
        } catch (Throwable throwable) {

        }
    }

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
        // From O on, a notification without a channel is not shown, so it is never used for
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (TextUtils.isEmpty(notification.getChannelId())) {
                return false;
            }
        }
        return true;
    }

    private void cancelNotification(NotificationManager notificationManager, int taskId) {
        if (foregroundTaskId == taskId) {
            // Frees the slot first, so the task refreshed below can be promoted into it.
            foregroundTaskId = 0;
            try {
                IDownloadProxy downloadProxy = DownloadProxy.get(false);
                // If the service already left foreground on its own, promotion is turned off for
                // good.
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
                // Picks another tracked task, scanning from the end, and cancels and re-posts it
                // so it can take the freed slot.
                ProgressNotification other = null;
                SparseArray<ProgressNotification> tasks =
                        DownloadNotifier.getInstance().getTasks();
                if (tasks != null) {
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

}
