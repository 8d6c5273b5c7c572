/*
 * Account flows tested end to end against the server supplied by the FreshSdk rule: dialog login
 * and its stored history, wrong passwords, reuse of a stored session, trial login followed by
 * binding, the ID verification dialog, the user center and the web view. LoginRecorder acts as the
 * game's login callback and collects each reported user, so tests wait on its list to know that a
 * login finished. The helpers block until a dialog is showing.
 */
package com.q1.sdk;

import static com.q1.sdk.SdkTestSupport.await;
import static com.q1.sdk.SdkTestSupport.fill;
import static com.q1.sdk.SdkTestSupport.startGame;
import static com.q1.sdk.SdkTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.LoginState;
import com.q1.sdk.internal.TrialConfigHandler;
import com.q1.sdk.internal.UiPreferences;
import com.q1.sdk.internal.database.dao.AccountHistoryDao;
import com.q1.sdk.ui.BindDialog;
import com.q1.sdk.ui.LoginDialog;
import com.q1.sdk.ui.RealNameDialog;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public final SdkTestSupport.FreshSdk sdk = new SdkTestSupport.FreshSdk();
    private final SdkTestSupport.LoginRecorder game = new SdkTestSupport.LoginRecorder();

    private Dialog shownDialog() {
        // Waits for any dialog, not a particular one. Callers that need a later dialog wait on its
        // type instead.
        await(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /** login() as the game calls it, then the user types into the login dialog it shows. */
    private Dialog logInThroughDialog(String username, String password) {
        Q1PlatformSDK.login(game);
        Dialog dialog = shownDialog();
        assertTrue(dialog instanceof LoginDialog);
        // Callers await the login right after this with no click, so fill has to submit the form
        // as well as type into it.
        fill(dialog, "q1_username", username, "q1_password", password);
        return dialog;
    }

    @Test
    public void loginDialogLogsInStoresHistoryAndCloses() {
        startGame();
        Dialog dialog = logInThroughDialog("alice", "pw1");
        await(() -> !game.logins.isEmpty());

        // The first login request the server recorded, as a map from field name to value.
        Map<String, String> session = sdk.server.received("login").get(0);
        Q1UserInfo user = game.logins.get(0);
        assertEquals("alice", session.get("username"));
        assertEquals(UiPreferences.getInstance().getSession(), user.getSession());
        assertFalse(user.getSession().isEmpty());
        assertEquals(UiPreferences.getInstance().getUserId(), String.valueOf(user.getUserId()));
        // 7 matches the pid the manifest gives, as InitAndReportTest's getter test also checks.
        assertEquals(7, user.getPid());
        assertFalse(dialog.isShowing());
        try (Cursor history = AccountHistoryDao.getInstance().getReadableDatabase()
                .rawQuery("SELECT password FROM account_history WHERE username = ?", new String[]{"alice"})) {
            assertTrue(history.moveToFirst());
            // The history row keeps a stored form of the password, not the typed "pw1".
            assertEquals("cHcx", history.getString(0));
        }
        // A later saveLogin with a null password still replaces the remembered username.
        UiPreferences.getInstance().saveLogin("bob", null, true);
        assertEquals("bob", UiPreferences.getInstance().getUsername());
    }

    @Test
    public void wrongPasswordKeepsDialogOpenWithTheReason() {
        startGame();
        logInThroughDialog("alice", "pw1");
        await(() -> !game.logins.isEmpty());
        // Logout comes first, otherwise the next login would reuse the stored session instead of
        // showing the dialog.
        Q1PlatformSDK.logout();

        Dialog dialog = logInThroughDialog("alice", "wrong");
        // The server's reason appears in the dialog's message view. The dialog stays open and the
        // game gets no second login.
        await(() -> "Wrong password".equals(SdkTestSupport.<TextView>view(dialog, "q1_message").getText().toString()));
        assertTrue(dialog.isShowing());
        assertEquals(1, game.logins.size());
    }

    @Test
    public void storedSessionLogsInWithoutDialogForTwentyFourHours() {
        startGame();
        Dialog first = logInThroughDialog("alice", "pw1");
        await(() -> !game.logins.isEmpty());

        Q1PlatformSDK.login(game);
        await(() -> game.logins.size() == 2);
        // No new dialog was shown: the second login came from the stored session and is announced
        // by a toast.
        assertSame(first, ShadowDialog.getLatestDialog());
        assertEquals("Welcome back, alice", ShadowToast.getTextOfLatestToast());
        assertEquals(game.logins.get(0).getSession(), game.logins.get(1).getSession());

        // Key "e" of the "ui" preferences is in seconds. Moving it back by 86400 seconds makes the
        // session unusable, so the next login shows a new LoginDialog and the game hears nothing.
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit()
                .putLong("e", System.currentTimeMillis() / 1000 - 86400).commit();
        Q1PlatformSDK.login(game);
        await(() -> ShadowDialog.getLatestDialog() != first);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertEquals(2, game.logins.size());
    }

    @Test
    public void trialLogsInAGuestAndBindingMakesTheUserFormal() {
        startGame();
        Q1PlatformSDK.login(game);
        Dialog login = shownDialog();
        View trial = view(login, "q1_trial");
        assertEquals(View.VISIBLE, trial.getVisibility());
        // The trial button logs in a guest, and right after that a BindDialog replaces the login
        // dialog.
        trial.performClick();
        await(() -> !game.logins.isEmpty());
        assertTrue(LoginState.isTrialUser());

        Dialog bind = shownDialog();
        assertTrue(bind instanceof BindDialog);
        assertFalse(login.isShowing());
        fill(bind, "q1_username", "bob", "q1_password", "pw2");
        // Binding with a new username and password makes the user formal, remembers bob and uses
        // up the trial. The SDK then moves on to ID verification.
        await(() -> ShadowDialog.getLatestDialog() instanceof RealNameDialog);
        assertFalse(LoginState.isTrialUser());
        assertEquals("bob", UiPreferences.getInstance().getUsername());
        assertFalse(TrialConfigHandler.isTrialAvailable());
    }

    @Test
    public void trialButtonIsHiddenWhenTheServerDisablesTrial() throws Exception {
        // Config values are fetched from the server at start, so this must come before startGame.
        sdk.server.putConfig("TryUserEnable", "0");
        startGame();
        Q1PlatformSDK.login(game);
        assertEquals(View.GONE, view(shownDialog(), "q1_trial").getVisibility());
    }

    @Test
    public void idAuthDialogCannotBeClosedAndAcceptsOnlyAValidIdNumber() {
        startGame();
        logInThroughDialog("alice", "pw1");
        await(() -> !game.logins.isEmpty());
        assertFalse(Q1PlatformSDK.isIdAuth());

        Q1PlatformSDK.idAuth(false);
        await(() -> ShadowDialog.getLatestDialog() instanceof RealNameDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        fill(dialog, "q1_name", "Li Lei", "q1_id_number", "1101051949123100");
        // A 16-digit number is rejected with a message, leaving the dialog open and the user
        // unverified. The 18-character number ending in X passes and closes the dialog.
        await(() -> !SdkTestSupport.<TextView>view(dialog, "q1_message").getText().toString().isEmpty());
        assertTrue(dialog.isShowing());
        assertFalse(Q1PlatformSDK.isIdAuth());

        fill(dialog, "q1_name", "Li Lei", "q1_id_number", "11010519491231002X");
        await(Q1PlatformSDK::isIdAuth);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void userCenterNeedsALoginAndAValidSession() {
        startGame();
        Q1PlatformSDK.showUserCenter();
        // Without a login, the user center only shows a toast and no dialog.
        assertEquals("请先登录.....", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        logInThroughDialog("alice", "pw1");
        await(() -> !game.logins.isEmpty());
        Q1PlatformSDK.showUserCenter();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String shown = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(shown.contains("alice"));
        assertTrue(shown.contains(String.valueOf(game.logins.get(0).getUserId())));

        // An "e" of 0 invalidates the session, so the user center falls back to the login dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putLong("e", 0).commit();
        Q1PlatformSDK.showUserCenter();
        await(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }

    @Test
    public void openUrlShowsAWebViewLoadingTheAddress() {
        startGame();
        Q1PlatformSDK.openUrl("");
        // An empty address opens nothing. Idling the looper makes sure no dialog was merely
        // waiting in the queue.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        Q1PlatformSDK.openUrl("http://127.0.0.1:18765/notice");
        ViewGroup content = shownDialog().findViewById(android.R.id.content);
        // The dialog's content view holds the WebView as its first child.
        WebView webView = (WebView) content.getChildAt(0);
        assertEquals("http://127.0.0.1:18765/notice", shadowOf(webView).getLastLoadedUrl());
    }
}
