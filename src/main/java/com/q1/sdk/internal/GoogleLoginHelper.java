/*
 * Drives Google sign-in for SdkCore.googleLogin through a lazily created singleton. login checks
 * Play Services and builds sign-in options that request an ID token for the manifest client id,
 * plus the email. It then builds the API client and starts the sign-in activity with request code
 * 8736. SdkCore.handleActivityResult routes that code back to handleSignInResult, which reports
 * through the callback that login stored. apiClient and loginCallback are shared between these
 * calls, so startSignIn and handleSignInResult depend on an earlier login that got past the client
 * id check.
 */
package com.q1.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleLoginHelper {
    private static GoogleLoginHelper instance;
    private GoogleApiClient apiClient;
    private LoginCallback loginCallback;

    private GoogleLoginHelper() {
    }

    public static GoogleLoginHelper getInstance() {
        if (instance == null) {
            instance = new GoogleLoginHelper();
        }

        return instance;
    }

    /**
     * Play Services are checked first. The callback passed in is stored only when services are
     * available; both error branches report to it directly.
     */
    public void login(Context activity, final LoginCallback loginCallback) {
        int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        SdkLogger.logInfo("GoogleLoginHelper isGooglePlayServicesAvailable available: " + available);
        if (available != ConnectionResult.SUCCESS) {
            Toast.makeText(activity, "Google Play Services is not available.", Toast.LENGTH_SHORT).show();
            if (GoogleApiAvailability.getInstance().isUserResolvableError(available)) { // 判断错误是否可由用户处理
                if (loginCallback != null){
                    // Resolvable errors report onError first and then show Play Services' own
                    // error dialog, which needs the passed context to be an Activity. Both happen
                    // only when a callback was given.
                    loginCallback.onError(available);
                    GoogleApiAvailability.getInstance().getErrorDialog((Activity) activity, available, 0,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            }).show();
                }
            }else {
                if (loginCallback != null){
                    // Errors the user cannot resolve are reported as a cancellation.
                    loginCallback.onCancel();
                }
            }
        } else {
            // The callback is stored before the client id check, so an empty id leaves it in place
            // but never called.
            this.loginCallback = loginCallback;
            String clientId = Config.getGoogleClientId();
            SdkLogger.logInfo("GoogleLoginHelper googleClientId: " + clientId);
            if (TextUtils.isEmpty(clientId)) {
                SdkLogger.logInfo("GoogleLoginHelper q1_google_client_id is null");
                Toast.makeText(activity, "Q1_Google_Client_Id is not available.", Toast.LENGTH_SHORT).show();
            }else {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(clientId)
                        .requestEmail()
                        .build();
                // A new client is built on every login, replacing the previous one.
                apiClient = new GoogleApiClient.Builder(activity).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

                // The sign-in activity is launched from SdkCore's current activity rather than the
                // passed context. The code 8736 must match the one SdkCore.handleActivityResult
                // checks.
                startSignIn(SdkCore.getInstance().getActivity(), 8736);
            }
        }
    }

    /**
     * Uses the client built by login, so it must not run before login has reached that point.
     */
    public void startSignIn(Activity activity, final int requestCode) {
        Intent signIn = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        activity.startActivityForResult(signIn, requestCode);
    }

    /**
     * Success needs both RESULT_OK and a successful sign-in result. Anything else reports
     * onCancel, and a null account fires no callback.
     */
    public void handleSignInResult(int resultCode, Intent data) {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (resultCode == Activity.RESULT_OK && result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            if (loginCallback != null && account != null){
                loginCallback.onSuccess(account.getIdToken(), account.getEmail(), account.getId());
            }
        } else {
            if (loginCallback != null){
                loginCallback.onCancel();
            }
        }
    }

    /**
     * Carries sign-in outcomes to the caller; onError receives the Play Services status code.
     */
    public interface LoginCallback {
        void onSuccess(String token, String email, String userId);

        void onCancel();

        void onError(int errorCode);
    }

}
