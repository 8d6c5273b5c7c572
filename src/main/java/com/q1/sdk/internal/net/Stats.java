/*
 * Turns app life-cycle calls and game events into fire-and-forget reports. Each public method
 * names an event and lists its fields as alternating names and values. report turns them into a
 * map with HttpSender.params and sends it through HttpSender.report, which adds the event and
 * identity fields. Replies are only logged, and each report gets a new default policy, so it is
 * tried at most twice.
 */
package com.q1.sdk.internal.net;

import com.q1.sdk.internal.Config;
import com.q1.sdk.internal.RemoteConfig;
import com.q1.sdk.internal.http.DefaultRetryPolicy;

/**
 * Reports of the app's life and of the game's events, one "report" request each.
 */
public class Stats {

    public static void onCreate() {
        report("create");
    }

    public static void onResume() {
        report("resume");
    }

    /**
     * The online seconds are read now, before the pause zeroes them.
     */
    public static void onPause() {
        report("pause", "appOnline", RemoteConfig.getQ1AppOnline(), "gameOnline", RemoteConfig.getQ1GameOnline());
    }

    public static void reportActivation() {
        // startCount is read from Config when this is called and is sent as text.
        report("activation", "startCount", Config.getStartCount());
    }

    public static void recordPay(int serverId, String user, int money, String item, String orderNo, String orderSign) {
        report("reportPayment", "serverId", serverId, "user", user, "money", money, "item", item,
                "orderNo", orderNo, "orderSign", orderSign);
    }

    /**
     * The same reportPayment event as above, with a currencyType field added at the end.
     */
    public static void recordPay(int serverId, String user, int money, String item, String orderNo, String orderSign,
                                 String currencyType) {
        report("reportPayment", "serverId", serverId, "user", user, "money", money, "item", item,
                "orderNo", orderNo, "orderSign", orderSign, "currencyType", currencyType);
    }

    public static void recordUserEvent(int serverId, int roleId, String roleName, int roleLevel, String user,
                                       String action, String msg) {
        report("userEvent", "serverId", serverId, "roleId", roleId, "roleName", roleName, "roleLevel", roleLevel,
                "user", user, "action", action, "msg", msg);
    }

    public static void recordEnterGame(int serverId, int roleId, String roleName, int roleLevel, String user) {
        reportRole("roleLogin", serverId, roleId, roleName, roleLevel, user);
    }

    public static void recordLevelUp(int serverId, int roleId, String roleName, int roleLevel, String user) {
        reportRole("levelUp", serverId, roleId, roleName, roleLevel, user);
    }

    public static void recordCreateRole(int serverId, int roleId, String roleName, int roleLevel, String user) {
        reportRole("roleCreate", serverId, roleId, roleName, roleLevel, user);
    }

    /**
     * user comes second among the parameters but is sent after roleLevel, because the field list,
     * not the parameter order, sets the form order.
     */
    public static void recordLoginInfo(int serverId, String user, int roleId, String roleName, int roleLevel, String action) {
        report("loginInfo", "serverId", serverId, "roleId", roleId, "roleName", roleName, "roleLevel", roleLevel,
                "user", user, "action", action);
    }

    public static void recordStartEvent(String action, String msg) {
        report("startEvent", "action", action, "msg", msg);
    }

    /**
     * The role events share this one field list and differ only in the event name. For example,
     * recordLevelUp(3, 7, "hero", 11, "u") sends event levelUp with serverId=3, roleId=7,
     * roleName=hero, roleLevel=11 and user=u.
     */
    private static void reportRole(String event, int serverId, int roleId, String roleName, int roleLevel, String user) {
        report(event, "serverId", serverId, "roleId", roleId, "roleName", roleName, "roleLevel", roleLevel, "user", user);
    }

    private static void report(String event, Object... fields) {
        // fields must alternate names and values. A fresh JsonCallback means both success and
        // failure are only logged.
        HttpSender.report(event, HttpSender.params(fields), new JsonCallback(), new DefaultRetryPolicy());
    }
}
