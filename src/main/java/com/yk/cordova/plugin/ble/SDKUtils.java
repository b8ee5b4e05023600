/*
 * Reports whether the device runs API 24 (Android 7.0, N) or later.
 */
package com.yk.cordova.plugin.ble;

import android.os.Build;

public class SDKUtils {

    public static boolean isApi24() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
