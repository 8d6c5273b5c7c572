package com.q1.sdk;

import static com.q1.sdk.SdkTestSupport.await;
import static com.q1.sdk.SdkTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.q1.ext.CBBUnityActivity;
import com.q1.sdk.internal.FacebookLoginHelper;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {
    @Rule
    public final SdkTestSupport.FreshSdk sdk = new SdkTestSupport.FreshSdk();
    private final SdkTestSupport.LoginRecorder game = new SdkTestSupport.LoginRecorder();
    private CBBUnityActivity activity;

    @Before
    public void setUp() {
        activity = startGame().get();
    }

    /** Starts a Google sign-in and has the sign-in screen answer with the given account, or cancel. */
    private void googleLogin(String id) {
        Q1PlatformSDK.googleLogin(game);
        // Takes the oldest activity started for result, which must be the sign-in screen opened by
        // the call above; its request code is checked before a result is sent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8736, started.requestCode);
        // A null id sends no data with RESULT_CANCELED; a missing id extra is what makes the Auth
        // stub report a failure.
        Intent result = id == null ? null : new Intent().putExtra(Auth.SignInApi.EXTRA_ID_TOKEN, "token-" + id)
                .putExtra(Auth.SignInApi.EXTRA_EMAIL, id + "@example.com").putExtra(Auth.SignInApi.EXTRA_ID, id);
        shadowOf(activity).receiveResult(started.intent, id == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    private void facebookLogin(String userId) {
        Q1PlatformSDK.facebookLogin(game);
        answerFacebookLogin(userId);
    }

    /** The Facebook login screen answers with the given user, or cancels. */
    private void answerFacebookLogin(String userId) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = userId == null ? null : new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token")
                .putExtra(LoginManager.EXTRA_USER_ID, userId);
        shadowOf(activity).receiveResult(started.intent, userId == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }

    @Test
    public void googleLoginReachesServerAsTypeTwoAndTheSameIdKeepsItsUser() {
        googleLogin("g-1");
        await(() -> game.logins.size() == 1);
        Map<String, String> sent = sdk.server.received("thirdlogin").get(0);
        assertEquals("2", sent.get("type"));
        assertEquals("q1demo.apps.googleusercontent.com", sent.get("thirdAppId"));
        assertEquals("token-g-1", sent.get("token"));
        assertEquals("g-1", sent.get("openId"));

        googleLogin("g-1");
        await(() -> game.logins.size() == 2);
        googleLogin("g-2");
        await(() -> game.logins.size() == 3);
        assertEquals(game.logins.get(0).getUserId(), game.logins.get(1).getUserId());
        assertNotEquals(game.logins.get(0).getUserId(), game.logins.get(2).getUserId());
    }

    @Test
    public void cancelledGoogleOrFacebookLoginGivesCancelError() {
        googleLogin(null);
        facebookLogin(null);
        // This is checked without await, so both cancel errors must reach the callback while
        // receiveResult is running.
        assertEquals(List.of("5 Cancel", "5 Cancel"), game.errors);
        assertTrue(game.logins.isEmpty());
    }

    @Test
    public void facebookLoginReachesServerAsTypeOneWithTheAppId() {
        facebookLogin("fb-1");
        await(() -> game.logins.size() == 1);
        Map<String, String> sent = sdk.server.received("thirdlogin").get(0);
        assertEquals("1", sent.get("type"));
        assertEquals("fb1234567890", sent.get("thirdAppId"));
        assertEquals("fb-1", sent.get("openId"));
    }

    @Test
    public void resultForAnotherRequestCodeIsNotTakenForThePendingFacebookLogin() {
        Q1PlatformSDK.facebookLogin(game);
        // 8736 is the request code of the Google sign-in screen, not the Facebook screen's 0xface,
        // so this result must be left alone and the Facebook login must stay pending.
        activity.onActivityResult(8736, Activity.RESULT_CANCELED, null);
        assertTrue(FacebookLoginHelper.getInstance().isPending());
        assertTrue(game.errors.isEmpty());

        // Answers the login started at the top of this test, which is still waiting; the login
        // then completes as usual.
        answerFacebookLogin("fb-2");
        await(() -> game.logins.size() == 1);
    }
}
