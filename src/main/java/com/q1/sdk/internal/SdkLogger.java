package com.q1.sdk.internal;

import android.util.Log;

/**
 * All output depends on SdkCore's game flag, except logPair.
 */
public class SdkLogger {
    private static String tag = "Q1SDK";

    /**
     * Uses the given tag instead of "Q1SDK".
     */
    public static void logWithTag(String tag, String message){
        if (SdkCore.getInstance().isGameFlag()) {
            Log.i(tag, message);
        }
    }

    public static void logInfo(String message){
        if (SdkCore.getInstance().isGameFlag()) {
            Log.i(tag, message);
        }
    }

    public static void logDebug(String message){
        if (SdkCore.getInstance().isGameFlag()){
            Log.d(tag, message);
        }
    }

    public static void logError(String message){
        if (SdkCore.getInstance().isGameFlag()){
            Log.e(tag, message);
        }
    }

    /**
     * Logs whether or not the game flag is set.
     */
    public static void logPair(String key, String value) {
        Log.i(tag, key + " --> " + value);
    }
}
