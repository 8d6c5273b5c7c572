package com.q1.sdk.internal;

import android.util.Log;

/**
 * All output depends on SdkCore's logcat flag, except logPair.
 */
public class SdkLogger {
    private static String tag = "Q1SDK";

    /**
     * Uses the given tag instead of "Q1SDK".
     */
    public static void logWithTag(String tag, String message){
        if (SdkCore.getInstance().isLogcat()) {
            Log.i(tag, message);
        }
    }

    public static void logInfo(String message){
        if (SdkCore.getInstance().isLogcat()) {
            Log.i(tag, message);
        }
    }

    public static void logDebug(String message){
        if (SdkCore.getInstance().isLogcat()){
            Log.d(tag, message);
        }
    }

    public static void logError(String message){
        if (SdkCore.getInstance().isLogcat()){
            Log.e(tag, message);
        }
    }

    /**
     * Logs whether or not the logcat flag is set.
     */
    public static void logPair(String key, String value) {
        Log.i(tag, key + " --> " + value);
    }
}
