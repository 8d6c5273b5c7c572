/*
 * Offers two ways to log in from one form. Submit sends the typed username and password through
 * HttpSender.login with a SubmitCallback. The trial button calls HttpSender.trialLogin with a
 * TrialConfigHandler whose errors show the reason in the form.
 */
package com.q1.sdk.ui;

import android.app.Activity;
import android.view.View;

import com.q1.sdk.internal.Config;
import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.TrialConfigHandler;
import com.q1.sdk.internal.http.DefaultRetryPolicy;
import com.q1.sdk.internal.net.HttpSender;

/**
 * Username and password login, and trial play where the config allows it. A refused login keeps
 * the dialog open with the server's reason.
 */
public class LoginDialog extends FormDialog {

    public LoginDialog(Activity activity) {
        super(activity, "q1_login_title", "q1_login");
        View trial = findViewById(ResourceIds.getIdRes("q1_trial"));
        // GONE rather than INVISIBLE, so a hidden trial button takes no room in the layout.
        trial.setVisibility(Config.isTrialVisible() ? View.VISIBLE : View.GONE);
        trial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike submit, a trial success does not dismiss the dialog here; what follows is
                // left to TrialConfigHandler.
                HttpSender.trialLogin(new TrialConfigHandler() {
                    @Override
                    public void onError(int code, int subCode) {
                        super.onError(code, subCode);
                        showReason(getMessage());
                    }
                }, new DefaultRetryPolicy());
            }
        });
    }

    @Override
    protected void submit() {
        // SessionCallback wraps this SubmitCallback, so the session is saved and the game told
        // before the dialog closes.
        HttpSender.login(text("q1_username"), text("q1_password"), new SubmitCallback(), new DefaultRetryPolicy());
    }
}
