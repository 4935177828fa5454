/*
 * Receives the click PendingIntents built by ProgressNotification, handles one click per start and
 * then stops itself. A button click on a status 4 task starts that task again through the download
 * module's task object. A content click opens the app's launch activity and, for status 2 or 3,
 * cancels the task's notification through DownloadNotifier.
 */
package com.bytedance.ttgame.module.download.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import app.optional.download.DownloadNotifier;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.module.download.DownloadService;
import com.bytedance.ttgame.module.download.api.IDownloadMultiTask;
import com.bytedance.ttgame.module.download.api.IDownloadService;
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

public class NotificationService extends Service {

    private DownloadService downloadService;

    @Override
    public void onCreate() {
        super.onCreate();
        DownloadComponentManager.setAppContext(this);
        // Looked up once per service instance. If the lookup gives null, button clicks do nothing.
        downloadService = (DownloadService) ModuleManager.INSTANCE.getService(IDownloadService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        handleNotificationClick(intent);

        stopSelf();

        // Each start carries one finished click, so the service is not restarted after being
        // killed.
        return Service.START_NOT_STICKY;
    }

    private void handleNotificationClick(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // Missing extras read as 0, which matches none of the status checks below.
        int taskId = intent.getIntExtra("extra_notification_click_task_id", 0);
        int status = intent.getIntExtra("extra_notification_click_status", 0);
        if ("com.bytedance.ttgame.module.download.CLICK_BTN".equals(action)) {
            if (status == 4) {
                IDownloadMultiTask task = null;
                if (downloadService != null) {
                    task = downloadService.getDownloadMultiTask(taskId);
                }
                if (task != null) {
                    task.start();
                }
            }
        } else if ("com.bytedance.ttgame.module.download.CLICK_CONTENT".equals(action)) {
            try {
                // getLaunchIntentForPackage returns null when the app has no launcher activity.
                // The resulting failure is caught, and the status check below still runs.
                Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
                this.startActivity(launchIntent);
            } catch (Throwable throwable) {

            }
            if (status == 2 || status == 3) {
                DownloadNotifier.getInstance().cancelTask(this, taskId);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
