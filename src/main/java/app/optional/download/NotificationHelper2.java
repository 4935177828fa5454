package app.optional.download;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import java.text.DecimalFormat;

public class NotificationHelper2 {
    public static ChangeQuickRedirect changeQuickRedirect;
    private static NotificationChannel defaultChannel = null;
    private static NotificationChannel strongChannel = null;

    /**
     * Notification ids 2 and 3 are treated as alerting. Before API 26 they get setDefaults(-1),
     * Notification.DEFAULT_ALL for sound, vibration and lights. From API 26 they use the
     * high-importance channel, and other ids use the default one.
     */
    public static NotificationCompat.Builder createBuilder(Context context, int notificationId) {
        ChangeQuickRedirect changeQuickRedirect2 = changeQuickRedirect;
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context, new Integer(notificationId)}, null, changeQuickRedirect2, true, "2417d3b494efc427b2134728c763ce73");
        if (proxyResult != null) {
            return (NotificationCompat.Builder) proxyResult.result;
        }
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT < 26) {
            builder = new NotificationCompat.Builder(context);
            if (notificationId == 2 || notificationId == 3) {
                builder.setDefaults(-1);
            }
        } else {
            String str = (notificationId == 2 || notificationId == 3) ? ensureStrongChannel(context) : ensureDefaultChannel(context);
            try {
                builder = new NotificationCompat.Builder(context, str);
            } catch (NoSuchMethodError e) {
                builder = new NotificationCompat.Builder(context);
            }
        }
        return builder;
    }

    @TargetApi(26)
    private static String ensureDefaultChannel(@NonNull Context context) {
        ChangeQuickRedirect changeQuickRedirect2 = changeQuickRedirect;
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect2, true, "b1bc8a22da1475fe4e30fbd38d5dbc47");
        if (proxyResult != null) {
            return (String) proxyResult.result;
        }
        try {
            if (defaultChannel == null) {
                defaultChannel = new NotificationChannel("id_gsdk_download_default", "channel_gsdk_download", 3);
                defaultChannel.setSound(null, null);
                defaultChannel.setShowBadge(false);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(defaultChannel);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return "id_gsdk_download_default";
    }

    @TargetApi(26)
    private static String ensureStrongChannel(@NonNull Context context) {
        ChangeQuickRedirect changeQuickRedirect2 = changeQuickRedirect;
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect2, true, "cb3187a3e43453ccc316bd178307d946");
        if (proxyResult != null) {
            return (String) proxyResult.result;
        }
        try {
            if (strongChannel == null) {
                strongChannel = new NotificationChannel("id_gsdk_download_strong", "channel_gsdk_download", 4);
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
     * Compares the color resource with the first attribute resolved from the style. Returns false
     * below API 21, for a null context, or on any error. The TypedArray is recycled on both paths.
     */
    public static boolean isThemeColorMatched(Context context) {
        ChangeQuickRedirect changeQuickRedirect2 = changeQuickRedirect;
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect2, true, "209ac318147c6fbae46f25f9b72adcec");
        if (proxyResult != null) {
            return ((Boolean) proxyResult.result).booleanValue();
        }
        if (Build.VERSION.SDK_INT <= 20 || context == null) {
            return false;
        }
        TypedArray typedArray = null;
        try {
            int color = context.getResources().getColor(NotificationIds.getColorResId());
            int[] iArr = {NotificationIds.getColorAttrId(), NotificationIds.getExtraAttrId()};
            typedArray = context.obtainStyledAttributes(NotificationIds.getStyleResId(), iArr);
            // A missing attribute yields 0, so a resource color of 0 would also count as a match.
            boolean z = color == typedArray.getColor(0, 0);
            try {
                typedArray.recycle();
            } catch (Throwable th) {
            }
            return z;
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

    public static String formatSize(long sizeInBytes) {
        ChangeQuickRedirect changeQuickRedirect2 = changeQuickRedirect;
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{new Long(sizeInBytes)}, null, changeQuickRedirect2, true, "f84b806ebe5b435a4a3764a03793f134");
        if (proxyResult != null) {
            return (String) proxyResult.result;
        }
        return formatSizeAdaptive(sizeInBytes, true);
    }

    /**
     * Uses binary units: 1536 gives "1.5 KB" and 2048 gives "2 KB". Sizes below 1, including
     * negatives, give "0 B". The decimal separator follows the default locale.
     */
    public static String formatSizeAdaptive(long sizeInBytes, boolean keepDecimalPartIfZero) {
        ChangeQuickRedirect changeQuickRedirect2 = changeQuickRedirect;
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{new Long(sizeInBytes), new Byte(keepDecimalPartIfZero ? (byte) 1 : 0)}, null, changeQuickRedirect2, true, "ebeec71c6a35bbcc663dd2fc4ee96bba");
        if (proxyResult != null) {
            return (String) proxyResult.result;
        }
        long[] jArr = {1099511627776L, 1073741824, 1048576, 1024L, 1};
        String[] strArr = {"TB", "GB", "MB", "KB", "B"};
        String str = null;
        if (sizeInBytes < 1) {
            return "0 " + strArr[strArr.length - 1];
        }
        // Units run from largest to smallest, so the first match is the largest fitting unit.
        for (int i = 0; i < jArr.length; i++) {
            if (sizeInBytes >= jArr[i]) {
                str = formatSizeUnit(sizeInBytes, jArr[i], strArr[i], keepDecimalPartIfZero);
                break;
            }
        }
        return str;
    }

    private static String formatSizeUnit(long size, long allocationBlockSize, String units, boolean keepDecimalPartIfZero) {
        ChangeQuickRedirect changeQuickRedirect2 = changeQuickRedirect;
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{new Long(size), new Long(allocationBlockSize), units, new Byte(keepDecimalPartIfZero ? (byte) 1 : 0)}, null, changeQuickRedirect2, true, "dd24c87e9f37b418033859001c100bf8");
        if (proxyResult != null) {
            return (String) proxyResult.result;
        }
        // The divisor is 1 only for bytes, which are printed as the raw count.
        double currentOffset = allocationBlockSize > 1 ? ((double) size) / ((double) allocationBlockSize) : (double) size;
        // "#.##" prints at most two decimals and no trailing zeros. It is used when
        // keepDecimalPartIfZero is set, and always for GB and TB. Otherwise "#" rounds half-even
        // to a whole number, so 1536 gives "2 KB" and 2560 also gives "2 KB".
        return (keepDecimalPartIfZero || "GB".equals(units) || "TB".equals(units)) ? new DecimalFormat("#.##").format(currentOffset) + " " + units : new DecimalFormat("#").format(currentOffset) + " " + units;
    }

    /**
     * Returns the application icon resource id. Returns 0, which is never a valid resource id,
     * when the context or PackageManager is null or the lookup throws.
     */
    public static int getAppIconResId(Context context) {
        ChangeQuickRedirect changeQuickRedirect2 = changeQuickRedirect;
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect2, true, "577b267b7de4a7c34f1e30939fb0edca");
        if (proxyResult != null) {
            return ((Integer) proxyResult.result).intValue();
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
