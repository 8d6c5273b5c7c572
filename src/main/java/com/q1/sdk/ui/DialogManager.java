/*
 * Creates the SDK's dialogs on the activity held by SdkCore and records each one shown in a static
 * list, so dismissAll can close them together. The login, bind and real-name dialogs come from
 * their own classes. The user center is an AlertDialog, and openUrl shows a WebView in a bare
 * Dialog. showAutoLogin opens no dialog: it only shows a welcome toast and tells the game of the
 * stored login.
 */
package com.q1.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Toast;

import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.RemoteConfig;
import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkCore;
import com.q1.sdk.internal.UiPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the SDK's dialogs on the activity SdkCore holds, and keeps them so they can all be closed.
 * Called on the main thread.
 */
public class DialogManager {
    /**
     * Not synchronized, since callers stay on the main thread. Entries stay until dismissAll,
     * including dialogs the user has already closed.
     */
    private static final List<Dialog> dialogs = new ArrayList<>();

    private static Activity activity() {
        return SdkCore.getInstance().getActivity();
    }

    private static void show(Dialog dialog) {
        dialogs.add(dialog);
        dialog.show();
    }

    public static void showLogin() {
        show(new LoginDialog(activity()));
    }

    /**
     * The stored session is still valid: welcome the stored user back and log in with it.
     */
    public static void showAutoLogin() {
        // q1_welcome is used as a format string, with the stored username as its only argument.
        Toast.makeText(activity(), activity().getString(ResourceIds.getStringRes("q1_welcome"),
                UiPreferences.getInstance().getUsername()), Toast.LENGTH_SHORT).show();
        CallbackRegistry.getInstance().notifyLogin(Q1UserInfo.createFromExisting());
    }

    public static void showUserCenter() {
        UiPreferences preferences = UiPreferences.getInstance();
        // q1_user_center_info takes three arguments in this order: username, user id, then the
        // service URL.
        show(new AlertDialog.Builder(activity())
                .setTitle(ResourceIds.getStringRes("q1_user_center"))
                .setMessage(activity().getString(ResourceIds.getStringRes("q1_user_center_info"),
                        preferences.getUsername(), preferences.getUserId(), RemoteConfig.getServiceUrl()))
                .setPositiveButton(android.R.string.ok, null)
                .create());
    }

    public static void openUrl(String url) {
        // The page starts loading before the dialog is shown, and the WebView is the dialog's
        // whole content.
        WebView webView = new WebView(activity());
        webView.loadUrl(url);
        Dialog dialog = new Dialog(activity());
        dialog.setContentView(webView);
        show(dialog);
    }

    public static void showRealNameDialog(boolean closable) {
        show(new RealNameDialog(activity(), closable));
    }

    public static void showTrialDialog(boolean closable) {
        // No recharge intent, so a successful bind opens nothing afterwards.
        show(new BindDialog(activity(), closable, null));
    }

    /**
     * A trial user binds an account first; the recharge screen starts once the bind succeeds.
     */
    public static void showBindBeforePay(Intent rechargeIntent) {
        show(new BindDialog(activity(), true, rechargeIntent));
    }

    public static void dismissAll() {
        // Entries are not removed while iterating; the list is cleared once, after the loop.
        for (Dialog dialog : dialogs) {
            dialog.dismiss();
        }
        dialogs.clear();
    }
}
