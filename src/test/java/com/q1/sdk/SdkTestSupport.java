package com.q1.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.q1.ext.CBBUnityActivity;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.Config;
import com.q1.sdk.internal.DeviceIdentifier;
import com.q1.sdk.internal.FacebookLoginHelper;
import com.q1.sdk.internal.GoogleLoginHelper;
import com.q1.sdk.internal.RecordStore;
import com.q1.sdk.internal.RemoteConfig;
import com.q1.sdk.internal.SdkCore;
import com.q1.sdk.internal.UiPreferences;
import com.q1.sdk.internal.database.dao.AccountHistoryDao;
import com.q1.sdk.pay.PayManager;
import com.q1.sdk.ui.DialogManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/**
 * The SDK keeps its state in statics, which outlive Robolectric's per-test application; each test
 * starts from a fresh SDK bound to this test's application.
 */
public final class SdkTestSupport {

    /** A fresh SDK and a running server stand-in for each test. */
    public static class FreshSdk extends ExternalResource {
        public StandInServer server;

        @Override
        protected void before() throws Exception {
            resetSdk();
            server = StandInServer.start();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /**
     * Order matters here. The old core's scheduler stops before its statics are cleared, so
     * leftover work cannot reach the new state. Instance and initialized are cleared before
     * getInstance, so that call builds a new core for this test's application.
     */
    public static void resetSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkCore old = (SdkCore) get(SdkCore.class, "instance");
        if (old != null) {
            old.getScheduler().shutdownNow();
        }
        set(SdkCore.class, "instance", null);
        ((AtomicBoolean) get(SdkCore.class, "initialized")).set(false);
        set(SdkCore.getInstance(), "appContext", app);
        for (Class<?> type : new Class<?>[]{UiPreferences.class, CallbackRegistry.class, FacebookLoginHelper.class,
                GoogleLoginHelper.class, PayManager.class, AccountHistoryDao.class}) {
            set(type, "instance", null);
        }
        set(Config.class, "metaData", null);
        set(Config.class, "prefs", app.getSharedPreferences("rs", 0));
        set(Config.class, "radId", "");
        set(Config.class, "rsId", "");
        set(RemoteConfig.class, "prefs", app.getSharedPreferences("ci", 0));
        set(RecordStore.class, "prefs", null);
        set(DeviceIdentifier.class, "deviceUuid", null);
        set(DeviceIdentifier.class, "imei", null);
        ((List<?>) get(DialogManager.class, "dialogs")).clear();
    }

    /** Creates and resumes the game's activity, inits the SDK with it and waits for the server's config. */
    public static ActivityController<CBBUnityActivity> startGame() {
        ActivityController<CBBUnityActivity> controller = Robolectric.buildActivity(CBBUnityActivity.class).setup();
        assertTrue(Q1PlatformSDK.init(controller.get()));
        // The server's config reply carries ServiceURL, so its presence in the "ci" file that
        // resetSdk gave RemoteConfig shows the reply was stored.
        await(() -> RuntimeEnvironment.getApplication().getSharedPreferences("ci", 0).contains("ServiceURL"));
        return controller;
    }

    /** Runs the main looper until the condition holds; replies reach the SDK on the main thread. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Work posted to the main thread, such as the SDK's handling of a reply, runs only
            // when the looper is idled here. The check follows each idle, so a condition met in
            // the last round before the ten-second deadline still passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * getIdentifier finds the name among the app's id resources. The view comes back as whatever T
     * the caller asks for, so a wrong T fails with ClassCastException at the caller.
     */
    public static <T extends View> T view(Dialog dialog, String name) {
        return dialog.findViewById(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName()));
    }

    public static void fill(Dialog dialog, String firstField, String firstText, String secondField, String secondText) {
        SdkTestSupport.<TextView>view(dialog, firstField).setText(firstText);
        SdkTestSupport.<TextView>view(dialog, secondField).setText(secondText);
        view(dialog, "q1_submit").performClick();
    }

    /** What the game's login callback was told. */
    public static class LoginRecorder implements IQ1SdkLoginCallback {
        public final List<Q1UserInfo> logins = new CopyOnWriteArrayList<>();
        public final List<String> errors = new CopyOnWriteArrayList<>();

        @Override
        public void onLogin(Q1UserInfo userInfo) {
            logins.add(userInfo);
        }

        @Override
        public void onError(int code, String message) {
            // Code and message are kept in one string, e.g. 5 and "Cancel" give "5 Cancel", which
            // is the form the tests compare.
            errors.add(code + " " + message);
        }
    }

    private static Object get(Object owner, String name) throws Exception {
        // A Class owner means a static field, accessed with a null receiver; any other owner means
        // an instance field of that object.
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones;
        // setAccessible opens private fields.
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
