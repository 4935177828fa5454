/*
 * Returns fixed resource ids from static getters, one id per getter. The view ids resolve only
 * inside the layout from getLayoutId; the tests find them in the posted notification's inflated
 * content view.
 */
package app.optional.download;

import com.bytedance.ttgame.module.download.R;

/**
 * The resources of the download notification: its layout's views, its colours, and the platform's
 * notification title style that the theme check reads.
 */
public class NotificationIds {
    public static int getLayoutId() {
        return R.layout.gsdk_download_notification;
    }

    public static int getBackgroundViewId() {
        return R.id.gsdk_download_notification_bg;
    }

    public static int getIconId() {
        return R.id.gsdk_download_notification_icon;
    }

    public static int getTitleId() {
        return R.id.gsdk_download_notification_title;
    }

    public static int getProgressContainerId() {
        return R.id.gsdk_download_notification_progress_container;
    }

    public static int getProgressBarId() {
        return R.id.gsdk_download_notification_progress;
    }

    public static int getSizeTextId() {
        return R.id.gsdk_download_notification_size;
    }

    /**
     * The tests read Downloading here while running and Paused after a pause.
     */
    public static int getStatusTextId() {
        return R.id.gsdk_download_notification_status;
    }

    /**
     * The tests read the final tip here, Download complete or Download failed.
     */
    public static int getTipTextId() {
        return R.id.gsdk_download_notification_tip;
    }

    /**
     * Hidden while downloading, and shown as Resume when paused; clicking it sends an intent to
     * NotificationService.
     */
    public static int getActionButtonId() {
        return R.id.gsdk_download_notification_action;
    }

    /** The title colour of the layout, compared with the platform's. */
    public static int getColorResId() {
        return R.color.gsdk_download_notification_title;
    }

    public static int getBackgroundColorId() {
        return R.color.gsdk_download_notification_background;
    }

    /**
     * The platform title style that the text colour and size attributes below are read from.
     */
    public static int getStyleResId() {
        return android.R.style.TextAppearance_Material_Notification_Title;
    }

    /**
     * The attribute read from that style for the title's text colour.
     */
    public static int getColorAttrId() {
        return android.R.attr.textColor;
    }

    /**
     * A second attribute read from the same style, the text size.
     */
    public static int getExtraAttrId() {
        return android.R.attr.textSize;
    }
}
