/*
 * After the base response handling, closes all dialogs and shows the real-name dialog when the
 * register setting is non-zero, closable when the login setting equals 1.
 */
package com.q1.sdk.internal;

import com.q1.sdk.internal.net.JsonCallback;
import com.q1.sdk.ui.DialogManager;

import org.json.JSONObject;

public class ModeConfigHandler extends JsonCallback {

    @Override
    public void onResponse(JSONObject result) {
        super.onResponse(result);
        DialogManager.dismissAll();
        if (RemoteConfig.getRealNameAfterRegister() != 0) {
            DialogManager.showRealNameDialog(RemoteConfig.getRealNameAfterLogin() == 1);
        }
    }
}
