/*
 * A static facade that game code calls into the platform SDK. Each method forwards to the SdkCore
 * singleton, except the app identifier and attribution getters, which read Config directly. The
 * facade keeps no state and does no checks of its own beyond openUrl's empty test. Login and
 * payment calls take a callback that the core reports back through. Results from other activities
 * reach the core only when the host relays them via onActivityResult.
 */
package com.q1.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.internal.Config;
import com.q1.sdk.internal.SdkCore;

public class Q1PlatformSDK {
    /**
     * Passes the activity to the core and returns the core's own success flag unchanged.
     */
    public static boolean init(Activity activity) {
        return SdkCore.getInstance().init(activity);
    }

    public static void login(IQ1SdkLoginCallback callback) {
        SdkCore.getInstance().login(callback);
    }

    public static void googleLogin(IQ1SdkLoginCallback callback) {
        SdkCore.getInstance().googleLogin(callback);
    }

    public static void facebookLogin(IQ1SdkLoginCallback callback) {
        SdkCore.getInstance().facebookLogin(callback);
    }

    public static void showUserCenter() {
        SdkCore.getInstance().openUserCenter();
    }

    /**
     * All order fields, including the order number and its signature, pass through as given.
     */
    public static void pay(int serverId, String user, int money, String item, String orderNo, String orderSign, IQ1SdkPayCallback callback) {
        SdkCore.getInstance().pay(serverId, user, money, item, orderNo, orderSign, callback);
    }

    /**
     * Takes the same arguments as pay but goes down the Google payment path. Its callback's
     * success method receives an order number and an order id.
     */
    public static void googlePay(int serverId, String user, int money, String item, String orderNo, String orderSign, IQ1GooglePayCallback callback) {
        SdkCore.getInstance().payWithGoogle(serverId, user, money, item, orderNo, orderSign, callback);
    }

    /**
     * The core's parameter order differs from this method's: user moves to second place. Any
     * change to either signature must keep that mapping.
     */
    public static void loginInfo(int serverId, int roleId, String roleName, int roleLevel, String user, String action) {
        SdkCore.getInstance().recordLoginInfo(serverId, user, roleId, roleName, roleLevel, action);
    }

    public static void levelUp(int serverId, int roleId, String roleName, int roleLevel, String user) {
        SdkCore.getInstance().recordLevelUp(serverId, roleId, roleName, roleLevel, user);
    }

    /**
     * Logging out maps to clearing the core's session.
     */
    public static void logout() {
        SdkCore.getInstance().clearSession();
    }

    public static void setDebug(boolean b) {
        SdkCore.getInstance().setDebug(b);
    }

    public static void setLogcat(boolean b) {
        SdkCore.getInstance().setLogcat(b);
    }

    /**
     * A null or empty url returns here, so the core never receives one.
     */
    public static void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        SdkCore.getInstance().openUrl(url);
    }

    public static void startEvent(String action, String msg) {
        SdkCore.getInstance().recordStartEvent(action, msg);
    }

    public static void userEvent(int serverId, int roleId, String roleName, int roleLevel, String user, String action, String msg) {
        SdkCore.getInstance().recordUserEvent(serverId, roleId, roleName, roleLevel, user, action, msg);
    }

    public static void roleCreate(int serverId, int roleId, String roleName, int roleLevel, String user) {
        SdkCore.getInstance().recordCreateRole(serverId, roleId, roleName, roleLevel, user);
    }

    public static void roleLogin(int serverId, int roleId, String roleName, int roleLevel, String user) {
        SdkCore.getInstance().recordEnterGame(serverId, roleId, roleName, roleLevel, user);
    }

    public static void idAuth(boolean closable) {
        SdkCore.getInstance().showRealNameDialog(closable);
    }

    public static boolean isIdAuth() {
        return SdkCore.getInstance().isIdAuth();
    }

    /**
     * This six-argument overload leaves the currency choice to the core. The overload below passes
     * a currency type explicitly.
     */
    public static void reportPayment(int serverId, String user, int money, String orderItem, String orderNo, String orderSign) {
        SdkCore.getInstance().recordPayOrder(serverId, user, money, orderItem, orderNo, orderSign);
    }

    public static void reportPayment(int serverId, String user, int money, String orderItem, String orderNo, String orderSign, String currencyType) {
        SdkCore.getInstance().recordPayOrder(serverId, user, money, orderItem, orderNo, orderSign, currencyType);
    }

    public static boolean isEmulator() {
        return SdkCore.getInstance().isEmulator();
    }

    public static String uuid() {
        return SdkCore.getInstance().getUuid();
    }

    /**
     * These getters read Config directly rather than going through the core singleton.
     */
    public static String appId() {
        return Config.getAppId();
    }

    public static String appKey() {
        return Config.getAppKey();
    }

    public static int recommender() {
        return Config.getRecommendUserId();
    }

    public static int pid() {
        return Config.getPid();
    }

    public static int puid() {
        return Config.getPuid();
    }

    public static String radid() {
        return Config.getRadId();
    }

    public static String rsid() {
        return Config.getRsId();
    }

    /**
     * Saves both ids together in one call to Config, which the radid and rsid getters also read.
     */
    public static void setRadidAndRsid(String radid, String rsid) {
        Config.saveIds(radid, rsid);
    }

    /**
     * The hosting activity must call this from its own onActivityResult, as CBBUnityActivity does.
     * Otherwise, flows that return through another activity never reach the core.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkCore.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
}
