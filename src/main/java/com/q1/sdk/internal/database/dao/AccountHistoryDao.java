/*
 * Keeps the device's account list in SQLite through SQLiteOpenHelper. The single instance is made
 * lazily from SdkCore's context. The table is created when the database file is first opened at
 * version 1, and save inserts or replaces a row keyed by username.
 */
package com.q1.sdk.internal.database.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.q1.sdk.internal.SdkCore;
import com.q1.sdk.internal.database.bean.AccountHistory;

/**
 * The accounts used on this device, one row per username, in the "q1_account.db" database.
 */
public class AccountHistoryDao extends SQLiteOpenHelper {
    private static AccountHistoryDao instance;

    private AccountHistoryDao(Context context) {
        super(context, "q1_account.db", null, 1);
    }

    /**
     * synchronized so threads racing on first use share one helper; SdkCore must already hold a
     * context by then.
     */
    public static synchronized AccountHistoryDao getInstance() {
        if (instance == null) {
            instance = new AccountHistoryDao(SdkCore.getInstance().getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE account_history (username TEXT PRIMARY KEY, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void save(AccountHistory history) {
        // username is the primary key, so saving a known username replaces its password and keeps
        // a single row. The values are bound as arguments, not spliced into the SQL.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO account_history (username, password) VALUES (?, ?)",
                new Object[]{history.getUsername(), history.getPassword()});
    }
}
