/*
 * Returns the device's ANDROID_ID from the secure settings, and this value serves as the device
 * code.
 */
package com.renlavan.util;

import android.content.Context;
import android.provider.Settings;

/**
 * 普通工具类.
 */

public class CommontUtil {
    /**
     * 请求机器码.
     */
    public static String getDeviceCode(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
