/*
 * Runs Facebook login as a lazily created singleton. init binds an activity, initializes the
 * Facebook SDK if needed, and registers the callback on a new CallbackManager. getCallbackManager
 * exposes that manager so activity results can be passed on to it. login starts a read-permission
 * login and marks it pending. The callback clears the pending flag and closes the SDK's dialogs.
 * It then either sends the token to the platform server or reports code 5 errors to the login
 * listeners in CallbackRegistry.
 */
package com.q1.sdk.internal;

import android.app.Activity;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.q1.sdk.internal.http.DefaultRetryPolicy;
import com.q1.sdk.internal.net.HttpSender;
import com.q1.sdk.internal.net.JsonCallback;
import com.q1.sdk.ui.DialogManager;
import com.q1.sdk.ui.LoginDialog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookLoginHelper {
    private static FacebookLoginHelper instance;
    private CallbackManager callbackManager;
    private Activity activity;
    private LoginDialog loginDialog;
    private LoginManager loginManager;
    private List<String> permissions;
    /**
     * True from a started login until the Facebook callback fires; isPending lets callers tell
     * whether a result is still outstanding.
     */
    private boolean pending = false;
    FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
        public void handleLoginSuccess(LoginResult loginResult) {
            FacebookLoginHelper.this.pending = false;
            FacebookLoginHelper.this.hideDialogs();
            AccessToken accessToken = loginResult.getAccessToken();
            String userId = accessToken.getUserId();
            String token = accessToken.getToken();
            SdkLogger.logInfo("FacebookCallback------>userId=" + userId);
            SdkLogger.logInfo("FacebookCallback------>token received");
            SdkLogger.logInfo("FacebookCallback------>accessToken=" + accessToken.toString());
            if (loginResult.getAccessToken() != null) {
                SdkLogger.logDebug("FacebookCallback----->FaceBook client login success");
                // Sends the Facebook app id, the token, the literal type "1" and the Facebook user
                // id to the server with the default retry policy. The response handler only defers
                // to JsonCallback's own handling.
                HttpSender.thirdPartyLogin(Config.getFacebookAppId(), token, "1", userId, new JsonCallback() {
                    @Override
                    public void onResponse(JSONObject json) {
                        super.onResponse(json);
                    }
                }, new DefaultRetryPolicy());
            }
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            handleLoginSuccess(loginResult);
        }

        @Override
        public void onCancel() {
            FacebookLoginHelper.this.pending = false;
            FacebookLoginHelper.this.hideDialogs();
            // Cancel and error both report code 5 to every registered login callback, told apart
            // only by the message text.
            CallbackRegistry.getInstance().notifyLoginError(5, "Cancel");
        }

        @Override
        public void onError(FacebookException exception) {
            FacebookLoginHelper.this.pending = false;
            FacebookLoginHelper.this.hideDialogs();
            SdkLogger.logInfo("FaceBookPlatform------>error.toString()=" + exception.toString());
            CallbackRegistry.getInstance().notifyLoginError(5, "Error");
        }
    };

    public static FacebookLoginHelper getInstance() {
        if (instance == null) {
            instance = new FacebookLoginHelper();
        }
        return instance;
    }

    public void init(Activity act) {
        this.activity = act;
        if (!FacebookSdk.isInitialized()) {
            // Any "fb" in the configured id is removed before it reaches the SDK, so "fb123"
            // becomes "123".
            FacebookSdk.setApplicationId(Config.getFacebookAppId().replace("fb", ""));
            FacebookSdk.sdkInitialize(act.getApplicationContext());
            Toast.makeText(act, "make sure to call FacebookSdk.sdkInitialize() first", Toast.LENGTH_SHORT).show();
        }
        // Each init creates a new CallbackManager and registers the callback on it. Activity
        // results must go to the manager from the latest init.
        this.callbackManager = CallbackManager.Factory.create();
        getLoginManager().registerCallback(this.callbackManager, this.callback);
        this.permissions = Arrays.asList("email", "user_likes", "public_profile", "user_friends");
        // The dialog is created only on the first init and kept for later inits, even when a
        // different activity is passed.
        if (this.loginDialog == null) {
            this.loginDialog = new LoginDialog(act);
        }
    }

    public void hideDialogs() {
        DialogManager.dismissAll();
    }

    public void login(Activity activity) {
        // If the Facebook SDK is not initialized, this does nothing and pending stays false.
        if (FacebookSdk.isInitialized()) {
            getLoginManager().logInWithReadPermissions(activity, this.permissions);
            this.pending = true;
        }
    }

    private LoginManager getLoginManager() {
        if (this.loginManager == null) {
            this.loginManager = LoginManager.getInstance();
        }
        return this.loginManager;
    }

    public CallbackManager getCallbackManager() {
        return this.callbackManager;
    }

    public boolean isPending() {
        return this.pending;
    }
}
