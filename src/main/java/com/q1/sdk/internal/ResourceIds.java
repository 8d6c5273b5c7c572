/*
 * Looks up resource ids by name and type in the host app's package at runtime through
 * getIdentifier, which returns 0 when there is no match. It needs SdkCore's context to be set.
 */
package com.q1.sdk.internal;

public final class ResourceIds {

    public static int getIdRes(String name) {
        return getResId(name, "id");
    }

    public static int getStyleRes(String name) {
        return getResId(name, "style");
    }

    public static int getStringRes(String name) {
        return getResId(name, "string");
    }

    public static int getLayoutRes(String name) {
        return getResId(name, "layout");
    }

    public static int getDrawableRes(String name) {
        return getResId(name, "drawable");
    }

    private static int getResId(String name, String type) {
        return SdkCore.getInstance().getContext().getResources().getIdentifier(name, type,
               SdkCore.getInstance().getContext().getPackageName());
    }
}
