/*
 * Writes a tag and message to Android's info-level log.
 */
package com.eldenia.logging;

import android.util.Log;

public class Logger {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
