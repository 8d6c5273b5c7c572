package com.q1.sdk.internal;

import com.q1.sdk.internal.net.JsonCallback;
import com.q1.sdk.ui.DialogManager;

import org.json.JSONObject;

/**
 * On a config response, closes every open dialog and shows the trial dialog when it is allowed.
 */
public class TrialConfigHandler extends JsonCallback {

    @Override
    public void onResponse(JSONObject result) {
        super.onResponse(result);
        DialogManager.dismissAll();
        if (isTrialAvailable()) {
            // A real-name-after-login mode of 1 is passed to the dialog as true.
            DialogManager.showTrialDialog(RemoteConfig.getRealNameAfterLogin() == 1);
        }
    }

    /**
     * Allowed only when the remote mode is non-zero, the account is not a formal one and no ID
     * verification is stored.
     */
    public static boolean isTrialAvailable() {
        return RemoteConfig.getRealNameAfterLogin() != 0 &&
                !UiPreferences.getInstance().isFormalUser() &&
                UiPreferences.getInstance().getIdAuthTime() == 0;
    }
}
