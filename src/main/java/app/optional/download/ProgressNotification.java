/*
 * Renders one download task as a custom-layout notification and hands it to the DownloadNotifier
 * singleton, which passes it on to NotificationHelper's thread. Byte counts and status are kept in
 * fields. setStatus and updateProgress rebuild and post a fresh notification, while the plain
 * setters only store values for the next rebuild. The status also picks the channel in
 * NotificationHelper.createBuilder and the scheduling path in notifyAsync, and it is written into
 * the click intents that NotificationService reads.
 */
package app.optional.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bytedance.ttgame.module.download.R;
import com.bytedance.ttgame.module.download.notification.NotificationService;
import com.ss.android.socialbase.downloader.setting.DownloadSetting;

public class ProgressNotification {
    private Context context;

    private String title;

    private int taskId;
    private long totalBytes;
    private long currentBytes;
    private int status;

    private long lastUpdateTime;
    /**
     * The minimum gap between progress posts, taken from the progress_notify_duration setting, 500
     * ms by default.
     */
    private int updateIntervalMillis;

    public ProgressNotification(Context context, int taskId, String title) {
        this.context = context;
        this.taskId = taskId;
        this.title = title;
        updateIntervalMillis = DownloadSetting.getGlobalSettings()
                .optInt("progress_notify_duration", 500);
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setStatus(int status) {
        this.status = status;
        refresh();
    }

    /**
     * Forces status 1. Calls inside the interval are dropped together with their values, not
     * stored. With 500 ms and a last update at 1,000, a call at 1,400 is ignored, and the next
     * accepted one comes at 1,500 or later. The first call always passes, since lastUpdateTime
     * starts at 0.
     */
    public void updateProgress(long currentBytes, long totalBytes) {
        final long curTime = System.currentTimeMillis();
        if (lastUpdateTime != 0 && (curTime - lastUpdateTime < updateIntervalMillis)) {
            return;
        }
        lastUpdateTime = curTime;

        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
        this.status = 1;

        refresh();
    }

    public int getTaskId() {
        return taskId;
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = NotificationHelper.createBuilder(context, status);
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup("com.bytedance.ttgame.module.download.GSDK_DOWNLOAD");
            builder.setGroupSummary(false);
        }
        final int smallIconRes = getSmallIconRes();
        builder.setSmallIcon(smallIconRes);
        // Ongoing sets FLAG_ONGOING_EVENT, which NotificationHelper requires before lending a
        // notification to the service for foreground use.
        builder.setOngoing(true);
        builder.setContentIntent(createActionIntent("com.bytedance.ttgame.module.download.CLICK_CONTENT"));
        final RemoteViews remoteViews = createRemoteViews();
        final int btnId = NotificationIds.getActionButtonId();
        remoteViews.setOnClickPendingIntent(btnId, createActionIntent("com.bytedance.ttgame.module.download.CLICK_BTN"));
        final int titleId = NotificationIds.getTitleId();
        remoteViews.setTextViewText(titleId, title);
        final int progressId = NotificationIds.getProgressBarId();
        remoteViews.setViewVisibility(progressId, View.VISIBLE);
        int progress = 0;
        // The multiplication is done in long before the cast. For example, 300 of 1,200 bytes
        // gives 30,000 / 1,200 = 25. A total of zero or less shows 0.
        if (totalBytes > 0) {
            progress = (int) (currentBytes * 100 / totalBytes);
        }
        remoteViews.setProgressBar(progressId, 100, progress, false);
        final int appIconId = NotificationIds.getIconId();
        final int appIconRes = NotificationHelper.getAppIconResId(context);
        if (appIconRes != 0) {
            remoteViews.setImageViewResource(appIconId, appIconRes);
        }
        String sizeText = "";
        String statusText = "";
        String btnTitle = "";
        String tip = "";
        // Statuses 1 to 4 each set their own texts and view visibility. Any other value leaves
        // every text empty, with the progress bar still shown as set above.
        if (this.status == 1) {
            sizeText = NotificationHelper.formatSize(currentBytes) + "/" + NotificationHelper.formatSize(totalBytes);
            statusText = getStringById(R.string.gsdk_download_notification_downloading);
            remoteViews.setViewVisibility(NotificationIds.getProgressBarId(), View.VISIBLE);
            remoteViews.setViewVisibility(NotificationIds.getProgressContainerId(), View.VISIBLE);
            remoteViews.setViewVisibility(NotificationIds.getActionButtonId(), View.GONE);
            remoteViews.setViewVisibility(NotificationIds.getTipTextId(), View.GONE);
        } else if (this.status == 4) {
            // Paused sizes drop the decimals for KB, MB and B, unlike the downloading case.
            sizeText = NotificationHelper.formatSizeAdaptive(currentBytes, false) + "/"
                    + NotificationHelper.formatSizeAdaptive(totalBytes, false);
            statusText = getStringById(R.string.gsdk_download_notification_paused);
            btnTitle = getStringById(R.string.gsdk_download_notification_resume);
            remoteViews.setViewVisibility(NotificationIds.getProgressContainerId(), View.VISIBLE);
            remoteViews.setViewVisibility(NotificationIds.getProgressBarId(), View.VISIBLE);
            remoteViews.setViewVisibility(NotificationIds.getActionButtonId(), View.VISIBLE);
            remoteViews.setViewVisibility(NotificationIds.getTipTextId(), View.GONE);
        } else if (this.status == 2) {
            tip = getStringById(R.string.gsdk_download_notification_complete);
            remoteViews.setViewVisibility(NotificationIds.getActionButtonId(), View.GONE);
            remoteViews.setViewVisibility(NotificationIds.getProgressBarId(), View.GONE);
            remoteViews.setViewVisibility(NotificationIds.getProgressContainerId(), View.GONE);
            remoteViews.setViewVisibility(NotificationIds.getTipTextId(), View.VISIBLE);
        } else if (this.status == 3) {
            tip = getStringById(R.string.gsdk_download_notification_failed);
            remoteViews.setViewVisibility(NotificationIds.getActionButtonId(), View.GONE);
            remoteViews.setViewVisibility(NotificationIds.getProgressBarId(), View.GONE);
            remoteViews.setViewVisibility(NotificationIds.getProgressContainerId(), View.GONE);
            remoteViews.setViewVisibility(NotificationIds.getTipTextId(), View.VISIBLE);
        }
        final int sizeTextId = NotificationIds.getSizeTextId();
        final int statusTextId = NotificationIds.getStatusTextId();
        final int tipTextId = NotificationIds.getTipTextId();
        remoteViews.setTextViewText(sizeTextId, sizeText);
        remoteViews.setTextViewText(statusTextId, statusText);
        remoteViews.setTextViewText(tipTextId, tip);
        // Only the status 4 branch sets a button title, so the button is shown only there.
        if (TextUtils.isEmpty(btnTitle)) {
            remoteViews.setViewVisibility(btnId, View.GONE);
        } else {
            remoteViews.setTextViewText(btnId, btnTitle);
        }
        final Notification notification = builder.build();
        // Assigned after build, so the custom layout replaces the builder's content view.
        notification.contentView = remoteViews;
        return notification;
    }

    /**
     * Does nothing without a context. Build or post failures are printed and swallowed, so callers
     * never see them.
     */
    public void refresh() {
        if (context == null) {
            return;
        }
        final Notification notification;
        try {
            notification = buildNotification();
            postNotification(notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postNotification(Notification notification) {
        if (notification == null) {
            return;
        }
        DownloadNotifier.getInstance().notify(context, taskId, status, notification);
    }

    /**
     * The task id is the request code, so each task keeps its own PendingIntent, and content
     * clicks and button clicks stay apart by action. FLAG_UPDATE_CURRENT rewrites the extras, so a
     * click carries the status of the latest build.
     */
    private PendingIntent createActionIntent(String action) {
        final Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(action);
        intent.putExtra("extra_notification_click_task_id", taskId);
        intent.putExtra("extra_notification_click_status", status);
        final PendingIntent pendingIntent =
                PendingIntent.getService(context, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private String getStringById(int resId) {
        return context.getResources().getString(resId);
    }

    private RemoteViews createRemoteViews() {
        final int layoutId = NotificationIds.getLayoutId();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        // The background color is applied only on API 21 and up, and only when the theme color
        // matches. Failures leave the layout's own background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (NotificationHelper.isThemeColorMatched(context)) {
                    int bgId = NotificationIds.getBackgroundViewId();
                    int color = NotificationIds.getBackgroundColorId();
                    remoteViews.setInt(bgId, "setBackgroundColor", context.getResources().getColor(color));
                }
            } catch (Throwable throwable) {

            }
        }
        return remoteViews;
    }

    /**
     * The same platform icon is used for every status.
     */
    private int getSmallIconRes() {
        return android.R.drawable.stat_sys_download_done;
    }
}
