/*
 * Keeps the last reported role id, name and level in a private preferences file; SdkCore's record
 * methods write it and clearSession empties it. When nothing was saved, reads fall back to a null
 * name, level -1 and id 0.
 */
package com.q1.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class RecordStore {

    private static SharedPreferences prefs;

    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (RecordStore.class) {
                prefs = SdkCore.getInstance().getContext().
                        getSharedPreferences("ri", Context.MODE_PRIVATE);
            }
        }

        return prefs;
    }

    public static void saveRecord(int id, String name, int level) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // An empty name writes nothing, so the earlier record stays.
        if (!TextUtils.isEmpty(name)) {
            editor.putInt("rii", id);
            editor.putString("rin", name);
            editor.putInt("ril", level);
            editor.apply();
        }
    }

    public static String getRecordName() {
        return getPrefs().getString("rin", null);
    }

    public static int getRecordLevel() {
        return getPrefs().getInt("ril", -1);
    }

    public static int getRecordId() {
        return getPrefs().getInt("rii", 0);
    }

    public static void clearRecord() {
        getPrefs().edit().clear().apply();
    }
}
