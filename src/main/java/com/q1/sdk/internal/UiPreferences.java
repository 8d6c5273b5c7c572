/*
 * Keeps the signed-in account, the session and a few UI flags in the "ui" shared preferences file
 * under single-letter keys, as a lazily created singleton. saveLogin also records the account in
 * the history table, and saveSession stamps the save time in seconds. Key "g" is written by both
 * saveServerState and saveIdAuthTime, and "i" by saveServerState and both secondary flag setters,
 * so these writers overwrite one another.
 */
package com.q1.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.q1.sdk.internal.database.bean.AccountHistory;
import com.q1.sdk.internal.database.dao.AccountHistoryDao;

public class UiPreferences {
    private static UiPreferences instance = null;
    /**
     * Taken from the core's context when the singleton is built, so the first getInstance call
     * must come after the core holds a context.
     */
    private SharedPreferences preferences = SdkCore.getInstance().getContext().getSharedPreferences("ui", Context.MODE_PRIVATE);

    public static synchronized UiPreferences getInstance() {
        if (instance == null) {
            instance = new UiPreferences();
        }
        return instance;
    }

    private UiPreferences() {
    }

    public void saveLogin(String username, String password, boolean formal) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("a", username);
        // An empty password leaves any previously stored encoded password under "b" in place.
        if (!TextUtils.isEmpty(password)) {
            editor.putString("b", Encoder.encode(password.getBytes()));
        }
        editor.putBoolean("f", formal);
        editor.apply();
        recordHistory(username, password);
    }

    public void saveServerState(int timestamp, boolean hasServers, boolean showServers) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("g", timestamp);
        editor.putBoolean("h", hasServers);
        editor.putBoolean("i", showServers);
        editor.apply();
    }

    public int getIdAuthTime() {
        return this.preferences.getInt("g", 0);
    }

    public void saveIdAuthTime(int timestamp) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("g", timestamp);
        editor.apply();
    }

    private void recordHistory(String username, String password) {
        if (TextUtils.isEmpty(username)) {
            return;
        }
        AccountHistory history = new AccountHistory();
        history.setUsername(username);
        // Only a null password is skipped here. An empty one is still encoded and saved, unlike in
        // saveLogin.
        if (password != null) {
            history.setPassword(Encoder.encode(password.getBytes()));
        }
        AccountHistoryDao.getInstance().save(history);
    }

    public void saveSession(String token, int userId) {
        // Milliseconds are truncated to whole seconds, so 5,999 ms is stored as 5.
        long timeSecs = System.currentTimeMillis() / 1000;
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putLong("e", timeSecs);
        editor.putString("d", token);
        editor.putInt("c", userId);
        editor.apply();
    }

    public String getUsername() {
        return this.preferences.getString("a", "");
    }

    public String getSession() {
        return this.preferences.getString("d", "");
    }

    public String getUserId() {
        // Returns "0" when no id has been saved, so the result always parses as an int.
        return this.preferences.contains("c") ? String.valueOf(this.preferences.getInt("c", 0)) : "0";
    }

    public long getTimestamp() {
        return this.preferences.getLong("e", 0L);
    }

    public boolean isFormalUser() {
        return this.preferences.getBoolean("f", false);
    }

    public void setFormalUser(boolean formal) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("f", formal);
        editor.apply();
    }

    public boolean isPrimaryFlagSet() {
        return this.preferences.getBoolean("h", false);
    }

    public void setSecondaryFlag(boolean showServers) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("i", showServers);
        editor.apply();
    }

    public boolean isSecondaryFlagSet() {
        return this.preferences.getBoolean("i", false);
    }

    public void setSecondaryFlagOverride(boolean showServers) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("i", showServers);
        editor.apply();
    }

    public void clearAll() {
        // Removes every key in this file, but the account history table is not touched.
        this.preferences.edit().clear().apply();
    }
}
