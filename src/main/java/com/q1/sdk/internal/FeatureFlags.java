/*
 * Checks the build fingerprint, model and hardware strings against values used by the stock
 * emulator images; any single match reports an emulator.
 */
package com.q1.sdk.internal;

import android.os.Build;

/**
 * Tells whether the SDK runs on one of the stock Android emulators.
 */
public class FeatureFlags {

    public static boolean isEmulator() {
        // The checks are ORed, so one matching string is enough, for example hardware ranchu
        // alone.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu");
    }
}
