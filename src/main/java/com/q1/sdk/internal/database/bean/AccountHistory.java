/*
 * A plain data holder that AccountHistoryDao reads and writes, matching the two columns of its
 * table.
 */
package com.q1.sdk.internal.database.bean;

/**
 * One account that has logged in on this device; the password is kept encoded.
 */
public class AccountHistory {
    private String username;
    /**
     * Stored and saved as given; save writes it to the password column unchanged.
     */
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
