/*
 * Holds the download settings JSON as a process-wide singleton and persists it in
 * SharedPreferences. setSettings keeps the object in memory and writes its string form.
 * getSettings returns the object set in this process first. Failing that, it returns a copy read
 * from preferences and cached after the first read. The context comes from the main internal
 * service at construction. Without that service nothing is written, and loading yields an empty
 * object.
 */
package app.optional.download;

import android.content.Context;

import com.bytedance.ttgame.framework.module.spi.ModuleManager;
import com.bytedance.ttgame.main.internal.IMainInternalService;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import org.json.JSONObject;

public class DownloadSettings {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile DownloadSettings instance = null;
    private Context context;
    private JSONObject loadedSettings;
    /**
     * Set only by setSettings. When non-null it takes precedence over loadedSettings.
     */
    private JSONObject settings;

    private DownloadSettings() {
        IMainInternalService mainInternalService = ModuleManager.INSTANCE.getService(IMainInternalService.class);
        // If the service is not available, context stays null, which disables both saving and
        // loading.
        if (mainInternalService != null) {
            this.context = mainInternalService.getAppContext().getApplicationContext();
        }
    }

    public static DownloadSettings getInstance() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, "2888074f2088f1b967bfe411cdd0ecfe");
        if (proxyResult != null) {
            return (DownloadSettings) proxyResult.result;
        }
        // Double-checked, so the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (DownloadSettings.class) {
                if (instance == null) {
                    instance = new DownloadSettings();
                }
            }
        }
        return instance;
    }

    public JSONObject getSettings() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "37712bafd08a623d7672ce1792fd1099");
        if (proxyResult != null) {
            return (JSONObject) proxyResult.result;
        }
        if (this.settings != null) {
            return this.settings;
        }
        // Preferences are read at most once. The cached object is returned until setSettings
        // provides a newer one.
        if (this.loadedSettings != null) {
            return this.loadedSettings;
        }
        this.loadedSettings = loadSettings();
        return this.loadedSettings;
    }

    public void setSettings(JSONObject downloadSetting) {
        // A null argument is ignored, leaving the previous settings in place.
        if (PatchProxy.proxy(new Object[]{downloadSetting}, this, changeQuickRedirect, false, "5a16ddb73fd4059e9c31af015c0ba724") != null || downloadSetting == null) {
            return;
        }
        this.settings = downloadSetting;
        if (this.context != null) {
            // apply() writes in the background. The in-memory value is visible to getSettings
            // immediately.
            this.context.getSharedPreferences("sp_gsdk_download_config", Context.MODE_PRIVATE).edit().putString("download_settings", downloadSetting.toString()).apply();
        }
    }

    private JSONObject loadSettings() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "ecb733240440b70a40ea3b01e94e3114");
        if (proxyResult != null) {
            return (JSONObject) proxyResult.result;
        } else if (this.context == null) {
            return new JSONObject();
        } else {
            try {
                // Text that does not parse as a JSON object throws, which is handled by the catch
                // below.
                String storedSettings = this.context.getSharedPreferences("sp_gsdk_download_config", Context.MODE_PRIVATE).getString("download_settings", "");
                if (storedSettings != null) {
                    return new JSONObject(storedSettings);
                }
                return new JSONObject();
            } catch (Throwable th) {
                // Any failure yields an empty object, so callers get no exception from a bad
                // stored value.
                th.printStackTrace();
                return new JSONObject();
            }
        }
    }
}
