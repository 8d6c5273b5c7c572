/*
 * A form dialog that sends its username and password fields to HttpSender.bind. On success the
 * login is saved as formal and, when an intent was given, the recharge screen starts for a result.
 * On failure the server's reason is shown and the dialog stays open. DialogManager creates it both
 * for a plain bind and before paying.
 */
package com.q1.sdk.ui;

import android.app.Activity;
import android.content.Intent;

import com.q1.sdk.internal.ModeConfigHandler;
import com.q1.sdk.internal.UiPreferences;
import com.q1.sdk.internal.http.DefaultRetryPolicy;
import com.q1.sdk.internal.net.HttpSender;

import org.json.JSONObject;

/**
 * Binds the trial account to a username and password, which makes the user formal. With a
 * recharge intent, the recharge screen starts once the bind succeeds.
 */
public class BindDialog extends FormDialog {
    private final Activity activity;
    private final Intent rechargeIntent;

    public BindDialog(Activity activity, boolean closable, Intent rechargeIntent) {
        super(activity, "q1_bind_title", "q1_bind");
        // With closable false, the back key cannot cancel it, so the user has to bind.
        setCancelable(closable);
        this.activity = activity;
        this.rechargeIntent = rechargeIntent;
    }

    @Override
    protected void submit() {
        final String username = text("q1_username");
        final String password = text("q1_password");
        HttpSender.bind(username, password, new ModeConfigHandler() {
            @Override
            public void onResponse(JSONObject result) {
                // Saved before the handler's own onResponse runs, using the field values read when
                // submit was pressed.
                UiPreferences.getInstance().saveLogin(username, password, true);
                super.onResponse(result);
                if (rechargeIntent != null) {
                    // Started with request code 1 from the activity passed in, only after the bind
                    // has succeeded; with no intent, nothing else opens.
                    activity.startActivityForResult(rechargeIntent, 1);
                }
            }

            @Override
            public void onError(int code, int subCode) {
                super.onError(code, subCode);
                showReason(getMessage());
            }
        }, new DefaultRetryPolicy());
    }
}
