/*
 * Stores server-driven switches and URLs in the "ci" shared preferences file. applyRemoteConfig
 * writes the server's key/value list, and each getter returns its built-in default until the
 * server has supplied that key. The two online flags are the only values set locally. The
 * preferences handle comes from the SDK core's context when the class is first loaded, so the core
 * must hold a context before any member is used.
 */
package com.q1.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {
    /**
     * Evaluated once at class initialization, using whatever context the core holds at that
     * moment.
     */
    private static SharedPreferences prefs = SdkCore.getInstance().getContext().getSharedPreferences("ci", Context.MODE_PRIVATE);

    public static int getRealNameAfterRegister() {
        // Returns 1 until an applied server config contains this key.
        return prefs.getInt("RealNameAuthentAfterRegister1", 1);
    }

    public static int getRealNameAfterLogin() {
        return prefs.getInt("RealNameAuthentAfterLogin1", 1);
    }

    public static int getTryUserBindBeforePay() {
        return prefs.getInt("TryUserBindBeforePay", 1);
    }

    public static int getTryUserRegTip() {
        return prefs.getInt("TryUserRegTip", 0);
    }

    public static int getShowUserProtocolUrl() {
        return prefs.getInt("ShowUserProtocolURL", 0);
    }

    public static int getTryUserEnable() {
        return prefs.getInt("TryUserEnable", 1);
    }

    public static String getServiceUrl() {
        return prefs.getString("ServiceURL", "http://service.example");
    }

    public static String getUserProtocolUrl() {
        return prefs.getString("UserProtocolURL", "");
    }

    public static void setQ1AppOnline(int value) {
        prefs.edit().putInt("Q1AppOnline", value).commit();
    }

    public static int getQ1AppOnline() {
        return prefs.getInt("Q1AppOnline", 0);
    }

    public static void setQ1GameOnline(int value) {
        prefs.edit().putInt("Q1GameOnline", value).commit();
    }

    public static int getQ1GameOnline() {
        return prefs.getInt("Q1GameOnline", 0);
    }

    // URL entries are stored as strings, all other entries (except skipped keys) as ints
    public static void applyRemoteConfig(JSONObject json) {
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray array = json.optJSONArray("data");
        // A missing or non-array "data" field gives length zero, so apply runs with no changes.
        int len = array == null ? 0 : array.length();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject element = array.getJSONObject(i);
                try {
                    if (!element.optString("Key").equals("ServiceURL") && !element.optString("Key").equals("UserProtocolURL")) {
                        if (!element.optString("Key").equals("FloatWinMenu") && !element.optString("Key").equals("TestKey")) {
                            // Example: {"Key":"TryUserEnable","Value":"0"} stores the int 0. A
                            // value such as "abc" throws, and the exception is swallowed, skipping
                            // only that entry.
                            int val = Integer.parseInt(element.optString("Value"));
                            editor.putInt(element.optString("Key"), val);
                        }
                    } else {
                        editor.putString(element.optString("Key"), element.optString("Value"));
                    }
                } catch (Exception e) {
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        // apply writes in the background, while the online flag setters use commit and write
        // before returning.
        editor.apply();
    }
}
