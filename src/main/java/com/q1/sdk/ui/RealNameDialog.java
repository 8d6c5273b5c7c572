/*
 * Sends the typed name and ID number to the server and, on success, records the current time in
 * seconds before letting the shared form callback run.
 */
package com.q1.sdk.ui;

import android.app.Activity;

import com.q1.sdk.internal.UiPreferences;
import com.q1.sdk.internal.http.DefaultRetryPolicy;
import com.q1.sdk.internal.net.HttpSender;

import org.json.JSONObject;

/**
 * ID verification: the user's name and ID number. A verified user is stored with the time of the
 * verification, which is what isIdAuth reads.
 */
public class RealNameDialog extends FormDialog {

    public RealNameDialog(Activity activity, boolean closable) {
        super(activity, "q1_realname_title", "q1_realname");
        // With closable false the dialog is not cancelable, which is what idAuth(false) produces.
        setCancelable(closable);
    }

    @Override
    protected void submit() {
        HttpSender.realName(text("q1_name"), text("q1_id_number"), new SubmitCallback() {
            @Override
            public void onResponse(JSONObject object) {
                // Saved before super.onResponse so the stamp exists by the time the form closes.
                // Milliseconds are divided by 1000 and cast to int.
                UiPreferences.getInstance().saveIdAuthTime((int) (System.currentTimeMillis() / 1000));
                super.onResponse(object);
            }
        }, new DefaultRetryPolicy());
    }
}
