/*
 * Passes a tag and message to Android's debug log.
 */
package com.eldenia.logging;

import android.util.Log;

public class AppLog {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
