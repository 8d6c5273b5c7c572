// Stand-in for Google Play services' sign-in entry point (a sign-in service, not part of this
// project): the sign-in screen is started for result, and the result's extras carry the account.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
        public static final String EXTRA_ID_TOKEN = "idToken";
        public static final String EXTRA_EMAIL = "email";
        public static final String EXTRA_ID = "id";

        /**
         * Ignores the client; Play services builds this intent from the client's sign-in options.
         */
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN);
        }

        /**
         * Successful when the result carries an account id.
         */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra(EXTRA_ID) == null) {
                return new GoogleSignInResult(null);
            }
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN),
                    data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID)));
        }
    }
}
