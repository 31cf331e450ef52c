/*
 * Returns three device values as strings for request headers: the Settings.Secure ANDROID_ID, the
 * installed package's versionCode (or an empty string when the package lookup fails) and the
 * screen density.
 */
package ralvatix.yuxip.com.datas;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * 设备信息, 用于网络请求头
 */

public class DeviceUtils {

    public static String getDeviceId(Activity act) {
        return Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersionCode(Activity act) {
        try {
            return String.valueOf(act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getWindowScale(Activity act) {
        // A density of 2.0 comes back as "2.0".
        return String.valueOf(act.getResources().getDisplayMetrics().density);
    }
}
