// Stand-in for the Facebook SDK's callback manager (a sign-in service, not part of this project):
// it takes only the results of the login screen's own request code, and hands them to the
// callback registered through LoginManager.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    /**
     * A cancelled result is a cancel; an OK result with a token and a user id is a login;
     * anything else is an error. Returns whether the result was this manager's.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra(LoginManager.EXTRA_ACCESS_TOKEN);
        String userId = data == null ? null : data.getStringExtra(LoginManager.EXTRA_USER_ID);
        if (resultCode == Activity.RESULT_CANCELED) {
            loginCallback.onCancel();
        } else if (resultCode == Activity.RESULT_OK && token != null && userId != null) {
            loginCallback.onSuccess(new LoginResult(new AccessToken(token, userId)));
        } else {
            loginCallback.onError(new FacebookException("Facebook login failed with result " + resultCode));
        }
        return true;
    }
}
