/*
 * Writes info-level messages to logcat under the fixed tag GBLog.
 */
package com.lorravo.sdk.log;

import android.util.Log;

public class GBLog {

    public static void i(String msg) {
        Log.i("GBLog", msg);
    }
}
