// Stand-in for the Facebook SDK's entry point (a sign-in service, not part of this project). The
// real SDK initialises itself when the app starts, so this one always reports initialised.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static boolean isInitialized() {
        return true;
    }

    /**
     * Drops the id, which Facebook's SDK stores.
     */
    public static void setApplicationId(String id) {
    }

    public static void sdkInitialize(Context context) {
    }
}
