/*
 * Turns multi-download callbacks for one download id into updates of a ProgressNotification kept
 * in the DownloadNotifier registry. Start, pause, success and failure go through updateStatus,
 * which sets the total bytes, the current bytes and the status. Progress callbacks only refresh
 * byte counts, and delete cancels the task through the notifier. getNotification looks the
 * notification up by id, and creates and registers one when none exists yet. So whichever
 * non-delete callback comes first creates it. Each method first asks PatchProxy and skips its own
 * body when that returns a non-null result.
 */
package app.optional.download;

import android.content.Context;

import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo;
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import org.jetbrains.annotations.NotNull;

public class DownloadNotifyListener implements IDownloadMultiListener {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Keys both the registry lookup and any notification created for this listener.
     */
    private int downloadId;
    private Context context;

    public DownloadNotifyListener(Context context, int downloadId) {
        this.context = context;
        this.downloadId = downloadId;
    }

    @Override
    public void onMultiStart(@NotNull DownloadMultiStatusInfo downloadStatusInfo) {
        if (PatchProxy.proxy(new Object[]{downloadStatusInfo}, this, changeQuickRedirect, false, "0aa11833b94e210c490a97e823d1eee3") == null) {
            updateStatus(downloadStatusInfo);
        }
    }

    @Override
    public void onMultiPause(@NotNull DownloadMultiStatusInfo downloadStatusInfo) {
        if (PatchProxy.proxy(new Object[]{downloadStatusInfo}, this, changeQuickRedirect, false, "bf5d6ceb987b214082d22badded75bbb") == null) {
            updateStatus(downloadStatusInfo);
        }
    }

    @Override
    public void onMultiDelete(@NotNull DownloadMultiStatusInfo downloadStatusInfo) {
        if (PatchProxy.proxy(new Object[]{downloadStatusInfo}, this, changeQuickRedirect, false, "bb5894d0734a45adb1cae16154e08ea8") == null) {
            // Goes straight to the notifier and never calls getNotification, so a delete never
            // creates a notification.
            DownloadNotifier.getInstance().cancelTask(this.context, this.downloadId);
        }
    }

    @Override
    public void onMultiProgress(@NotNull DownloadMultiStatusInfo downloadStatusInfo) {
        if (PatchProxy.proxy(new Object[]{downloadStatusInfo}, this, changeQuickRedirect, false, "df14edfbe9df0c9917f5f01f1f1dbd40") == null) {
            updateProgress(downloadStatusInfo);
        }
    }

    @Override
    public void onMultiSuccess(@NotNull DownloadMultiStatusInfo downloadStatusInfo) {
        if (PatchProxy.proxy(new Object[]{downloadStatusInfo}, this, changeQuickRedirect, false, "5f69ae1828ac7ef0cc3100223db9c0ff") == null) {
            updateStatus(downloadStatusInfo);
        }
    }

    @Override
    public void onMultiFailed(@NotNull DownloadMultiStatusInfo downloadStatusInfo) {
        if (PatchProxy.proxy(new Object[]{downloadStatusInfo}, this, changeQuickRedirect, false, "79598227aad0f827fe32fd79bc50abea") == null) {
            updateStatus(downloadStatusInfo);
        }
    }

    private void updateStatus(DownloadMultiStatusInfo downloadStatusInfo) {
        if (PatchProxy.proxy(new Object[]{downloadStatusInfo}, this, changeQuickRedirect, false, "129e11d210158b8428056725d9deb9bc") == null) {
            ProgressNotification notification = getNotification(downloadStatusInfo);
            notification.setTotalBytes(downloadStatusInfo.getTotalSize());
            // For status 2 the current bytes are reported as the total. A 10 000-byte download
            // that last reported 9 800 bytes shows 10 000 of 10 000. Every other status uses the
            // downloaded size.
            if (downloadStatusInfo.getStatus() == 2) {
                notification.setCurrentBytes(downloadStatusInfo.getTotalSize());
            } else {
                notification.setCurrentBytes(downloadStatusInfo.getDownloadedSize());
            }
            // The status is applied only after both byte counts are set on the notification.
            notification.setStatus(downloadStatusInfo.getStatus());
        }
    }

    private void updateProgress(DownloadMultiStatusInfo downloadStatusInfo) {
        if (PatchProxy.proxy(new Object[]{downloadStatusInfo}, this, changeQuickRedirect, false, "8db5b21e1010fca6fd27d2af6fc8fe0b") == null) {
            // The progress path passes only the downloaded and total sizes and leaves the status
            // untouched.
            getNotification(downloadStatusInfo).updateProgress(downloadStatusInfo.getDownloadedSize(), downloadStatusInfo.getTotalSize());
        }
    }

    private ProgressNotification getNotification(DownloadMultiStatusInfo downloadStatusInfo) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{downloadStatusInfo}, this, changeQuickRedirect, false, "55a5a81afda92e34cc70f075123903f9");
        // When the proxy supplies a result, that notification is used and the registry is not
        // consulted.
        if (proxyResult != null) {
            return (ProgressNotification) proxyResult.result;
        }
        // Returns null until some callback for this id has registered a notification.
        ProgressNotification notification = DownloadNotifier.getInstance().getTask(this.downloadId);
        if (notification == null) {
            // The name comes from the info of the first callback only. Later callbacks reuse the
            // registered notification, so a changed name is not applied.
            notification = new ProgressNotification(this.context, this.downloadId, downloadStatusInfo.getNotificationName());
            // Registering the notification makes later callbacks for the same id reuse it instead
            // of building a new one.
            DownloadNotifier.getInstance().putTask(this.downloadId, notification);
        }
        return notification;
    }
}
