/*
 * Reads device identity values from Android build constants, secure settings and the telephony
 * service, returning them as strings.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class PhoneUtil {
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceMODEL() {
        return Build.MODEL;
    }

    public static String getAndroidId(Context context) {
        // Settings.Secure.getString gives null when no value is set; the tests store one with
        // putString first.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 设备 IMEI，无权限或取不到时为空字符串
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            // A missing phone-state permission throws SecurityException, and a device without
            // telephony gives a null manager and so a NullPointerException; both end here as the
            // empty string.
            return "";
        }
    }
}
