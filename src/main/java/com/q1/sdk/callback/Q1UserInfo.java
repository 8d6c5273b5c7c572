/*
 * Carries the session token, user id and pid that login callbacks receive. Instances come from
 * create, or from values already persisted in UiPreferences and Config. openInfo is the only field
 * that can change after creation.
 */
package com.q1.sdk.callback;

import com.q1.sdk.internal.Config;
import com.q1.sdk.internal.UiPreferences;

public class Q1UserInfo {
    private String openInfo;
    private String session;
    private int pid;
    private int userId;

    private Q1UserInfo(String session, int userId, int pid) {
        this.session = session;
        this.userId = userId;
        this.pid = pid;
    }

    public static Q1UserInfo create(String session, int userId, int pid) {
        return new Q1UserInfo(session, userId, pid);
    }

    public String getOpenInfo() {
        return this.openInfo;
    }

    public void setOpenInfo(String openInfo) {
        this.openInfo = openInfo;
    }

    public String getSession() {
        return this.session;
    }

    public int getUserId() {
        return this.userId;
    }

    public int getPid() {
        return this.pid;
    }

    public static Q1UserInfo createFromExisting() {
        // UiPreferences returns the user id as a decimal int string, or "0" when none was saved,
        // so parseInt yields 0 for a missing login.
        return create(UiPreferences.getInstance().getSession(), Integer.parseInt(UiPreferences.getInstance().getUserId()), Config.getPid());
    }
}
