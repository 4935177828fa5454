/*
 * Keeps one process-wide registry of download notifications: a lazily created singleton maps task
 * ids to ProgressNotification objects and passes posts and cancellations to a single
 * NotificationHelper, whose background thread does the work. Every method ignores task id 0. The
 * map is guarded by its own monitor, so any thread can add or remove tasks.
 */
package app.optional.download;

import android.app.Notification;
import android.content.Context;
import android.util.SparseArray;

public class DownloadNotifier {
    private static volatile DownloadNotifier instance = null;

    private final SparseArray<ProgressNotification> tasks = new SparseArray<>();

    private final NotificationHelper helper;

    private DownloadNotifier() {
        helper = new NotificationHelper();
    }

    /**
     * Double-checked locking on the volatile field, so only one instance is ever built, and with
     * it only one helper thread.
     */
    public static DownloadNotifier getInstance() {
        if (instance == null) {
            synchronized (DownloadNotifier.class) {
                if (instance == null) {
                    instance = new DownloadNotifier();
                }
            }
        }
        return instance;
    }

    public void notify(Context context, int taskId, int status, Notification notification) {
        if (context != null && taskId != 0 && notification != null) {
            helper.notifyAsync(context, taskId, notification, status);
        }
    }

    public void cancel(Context context, int taskId) {
        if (context != null && taskId != 0) {
            helper.cancelAsync(context, taskId);
        }
    }

    public void putTask(int taskId, ProgressNotification notification) {
        if (taskId != 0 && notification != null) {
            synchronized (tasks) {
                tasks.put(taskId, notification);
            }
        }
    }

    /**
     * The lookup and the removal share one lock, so a put for the same id cannot slip in between
     * them and be lost.
     */
    public ProgressNotification removeTask(final int taskId) {
        if (taskId == 0) {
            return null;
        }
        final ProgressNotification task;
        synchronized (tasks) {
            task = tasks.get(taskId);
            if (task != null) {
                tasks.remove(taskId);
            }
        }
        return task;
    }

    public ProgressNotification getTask(final int taskId) {
        if (taskId == 0) {
            return null;
        }
        final ProgressNotification task;
        synchronized (tasks) {
            task = tasks.get(taskId);
        }
        return task;
    }

    public SparseArray<ProgressNotification> getTasks() {
        synchronized (tasks) {
            return tasks;
        }
    }

    /**
     * Forgets the task, then queues cancellation of its notification on the helper thread. The
     * cancellation still runs if no task was tracked under the id.
     */
    public void cancelTask(final Context context, int taskId) {
        removeTask(taskId);
        cancel(context, taskId);
    }
}
