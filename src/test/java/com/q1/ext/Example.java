/*
 * Walks through a game start against a local StandInServer. It builds the game activity, calls
 * init and login as a game would, lets queued work run, then prints the dialog and toast the SDK
 * left showing. It prints instead of asserting, so it does not fail on what it finds. The server
 * is stopped in finally even if a step throws.
 */
package com.q1.ext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.q1.sdk.Q1PlatformSDK;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.Q1UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * The start: does what Android and the game do with this SDK, and prints what the SDK shows and
 * reports. Run with `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            CBBUnityActivity activity = Robolectric.buildActivity(CBBUnityActivity.class).setup().get();
            System.out.println("Example: init -> " + Q1PlatformSDK.init(activity));
            Q1PlatformSDK.login(new IQ1SdkLoginCallback() {
                @Override
                public void onLogin(Q1UserInfo userInfo) {
                    System.out.println("Example: game told onLogin, user id " + userInfo.getUserId());
                }

                @Override
                public void onError(int code, String message) {
                    System.out.println("Example: game told onError " + code + " " + message);
                }
            });
            // Alternates running the main looper's queued tasks with 10 ms sleeps, 100 rounds or
            // about one second. Replies that arrive during a sleep are still handled before the
            // printout.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog is null when nothing was shown, hence the fallback text.
            System.out.println("Example: the SDK shows " + (dialog == null ? "no dialog"
                    : dialog.getClass().getSimpleName() + " \"" + shadowOf(dialog).getTitle() + "\", showing: " + dialog.isShowing()));
            System.out.println("Example: latest toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }
}
