/*
 * Adds FLAG_IMMUTABLE to PendingIntent flags from API 23, where that flag exists; older versions
 * get the flags unchanged.
 */
package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;
import android.os.Build;

public class IntentUtils {

    public static int getPendingIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
