/*
 * Tests init and reporting against the server from the FreshSdk rule. It covers manifest checks,
 * remote config, launch counting, share codes read from the clipboard, one report per tracking
 * call, online timers, transport errors, logout, getters, the device id, emulator detection and
 * the log switch. Calling resetSdk between two startGame calls acts as a new launch while keeping
 * what the SDK saved, which is how counters and saved ids are checked across starts.
 */
package com.q1.sdk;

import static com.q1.sdk.SdkTestSupport.await;
import static com.q1.sdk.SdkTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.q1.ext.CBBUnityActivity;
import com.q1.sdk.internal.LoginState;
import com.q1.sdk.internal.RecordStore;
import com.q1.sdk.internal.RemoteConfig;
import com.q1.sdk.internal.SdkCore;
import com.q1.sdk.internal.UiPreferences;
import com.q1.sdk.internal.http.DefaultRetryPolicy;
import com.q1.sdk.internal.net.HttpSender;
import com.q1.sdk.internal.net.JsonCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InitAndReportTest {
    @Rule
    public final SdkTestSupport.FreshSdk sdk = new SdkTestSupport.FreshSdk();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keyed by event name, so a later report with the same event overwrites an earlier one.
     * Repeated events must therefore be counted from received("report") directly.
     */
    private Map<String, Map<String, String>> reportsByEvent() {
        Map<String, Map<String, String>> reports = new HashMap<>();
        for (Map<String, String> report : sdk.server.received("report")) {
            reports.put(report.get("event"), report);
        }
        return reports;
    }

    @Test
    public void initReportsAppliesServerConfigAndCountsLaunches() throws Exception {
        // The value is 1 before any config arrives, and the server's config at start sets it to 0.
        assertEquals(1, RemoteConfig.getTryUserBindBeforePay());
        startGame();

        assertEquals(0, RemoteConfig.getTryUserBindBeforePay());
        // A config holding only code 0 leaves the earlier value, so keys that are absent do not
        // reset settings.
        RemoteConfig.applyRemoteConfig(new JSONObject().put("code", 0));
        assertEquals(0, RemoteConfig.getTryUserBindBeforePay());
        await(() -> reportsByEvent().containsKey("activation"));
        assertTrue(reportsByEvent().containsKey("create"));
        // startCount is "1" at the first launch and reaches "2" after a reset and a second start,
        // so the count persists.
        assertEquals("1", reportsByEvent().get("activation").get("startCount"));
        assertEquals("1001", sdk.server.received("config").get(0).get("appId"));

        SdkTestSupport.resetSdk();
        startGame();
        await(() -> sdk.server.received("report").stream().anyMatch(r -> "2".equals(r.get("startCount"))));
    }

    @Test
    public void initRefusesMissingAppIdOrDebugKeyAndSwapsActivity() throws Exception {
        PackageManager packageManager = app.getPackageManager();
        // Removed from the application's meta-data, so init returns false and says why in a toast.
        shadowOf(packageManager).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("Q1_APPID");
        CBBUnityActivity first = Robolectric.buildActivity(CBBUnityActivity.class).setup().get();
        assertFalse(Q1PlatformSDK.init(first));
        await(() -> "Q1_APPID is missing from the manifest".equals(ShadowToast.getTextOfLatestToast()));

        SdkTestSupport.resetSdk();
        shadowOf(packageManager).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("Q1_APPID", 1001);
        // In debug mode init also needs an app key the test manifest lacks, so it fails and leaves
        // the context null.
        Q1PlatformSDK.setDebug(true);
        assertFalse(Q1PlatformSDK.init(first));
        assertNull(SdkCore.getInstance().getContext());
        await(() -> "The app key is missing from the manifest".equals(ShadowToast.getTextOfLatestToast()));

        Q1PlatformSDK.setDebug(false);
        assertTrue(Q1PlatformSDK.init(first));
        CBBUnityActivity second = Robolectric.buildActivity(CBBUnityActivity.class).setup().get();
        // A second init with another activity succeeds and makes that activity the current one.
        assertTrue(Q1PlatformSDK.init(second));
        assertEquals(second, SdkCore.getInstance().getActivity());
    }

    @Test
    public void shareCodeOnClipboardAtFirstLaunchFillsIdsOnlyWhenNoneAreSet() throws Exception {
        // A share code is "#", digits, ":", digits, "#". A wrong closing mark, missing marks or a
        // missing part after the colon all fail.
        assertTrue(LoginState.isShareCode("#123:456#"));
        assertFalse(LoginState.isShareCode("#123:456*"));
        assertFalse(LoginState.isShareCode("123:456"));
        assertFalse(LoginState.isShareCode("#123#"));

        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        // Removing the manifest ids leaves the clipboard as their only source.
        metaData.remove("Q1_Radid");
        metaData.remove("Q1_Rsid");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("share", "#123:456#"));
        startGame();
        assertEquals("123", Q1PlatformSDK.radid());
        assertEquals("456", Q1PlatformSDK.rsid());
        // The clipboard is emptied once the code has been read.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        SdkTestSupport.resetSdk();
        // With Q1_Radid already saved, the code is ignored: radid stays 900 and rsid stays empty,
        // yet the clipboard is still cleared.
        app.getSharedPreferences("rs", 0).edit().clear().putString("Q1_Radid", "900").commit();
        clipboard.setPrimaryClip(ClipData.newPlainText("share", "#123:456#"));
        startGame();
        assertEquals("900", Q1PlatformSDK.radid());
        assertEquals("", Q1PlatformSDK.rsid());
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void eachReportReachesServerUnderItsEventAndRolesAreSaved() {
        startGame();
        Q1PlatformSDK.loginInfo(1, 11, "Info", 3, "u1", "open");
        Q1PlatformSDK.levelUp(1, 12, "Level", 4, "u1");
        Q1PlatformSDK.userEvent(1, 13, "User", 5, "u1", "chat", "hello");
        Q1PlatformSDK.roleCreate(1, 14, "Create", 1, "u1");
        Q1PlatformSDK.roleLogin(1, 15, "Enter", 6, "u1");
        Q1PlatformSDK.reportPayment(1, "u1", 600, "gems", "order-1", "sign-1");
        Q1PlatformSDK.startEvent("boot", "first");
        Q1PlatformSDK.reportPayment(1, "u1", 700, "gold", "order-2", "sign-2", "USD");
        // Waits until the payment carrying currency USD has reached the server, then reads the
        // other reports.
        await(() -> sdk.server.received("report").stream().anyMatch(r -> "USD".equals(r.get("currencyType"))));

        Map<String, Map<String, String>> reports = reportsByEvent();
        assertEquals("Info", reports.get("loginInfo").get("roleName"));
        assertEquals("open", reports.get("loginInfo").get("action"));
        assertEquals("Level", reports.get("levelUp").get("roleName"));
        assertEquals("hello", reports.get("userEvent").get("msg"));
        assertEquals("Create", reports.get("roleCreate").get("roleName"));
        assertEquals("Enter", reports.get("roleLogin").get("roleName"));
        assertEquals("boot", reports.get("startEvent").get("action"));
        // Both payments, with and without a currency, arrive under reportPayment, and
        // reportsByEvent would keep only one of them.
        assertEquals(2, sdk.server.received("report").stream().filter(r -> "reportPayment".equals(r.get("event"))).count());
        // The saved role record holds the roleLogin values, not those of the earlier roleCreate.
        assertEquals("Enter", RecordStore.getRecordName());
        assertEquals(6, RecordStore.getRecordLevel());
    }

    @Test
    public void loginUserEventStartsGameTimerAndPauseReportsOnlineBeforeZeroing() {
        ActivityController<CBBUnityActivity> controller = startGame();
        // A user event with action "login" starts the game-online counter.
        Q1PlatformSDK.userEvent(1, 13, "User", 5, "u1", "login", "");
        await(() -> RemoteConfig.getQ1GameOnline() >= 10);

        // Pausing zeroes the counter at once. The pause report still carries the values from
        // before the reset, at least 10 for both gameOnline and appOnline.
        controller.pause();
        assertEquals(0, RemoteConfig.getQ1GameOnline());
        await(() -> reportsByEvent().containsKey("pause"));
        assertTrue(Integer.parseInt(reportsByEvent().get("pause").get("gameOnline")) >= 10);
        assertTrue(Integer.parseInt(reportsByEvent().get("pause").get("appOnline")) >= 10);
    }

    @Test
    public void requestWithServerDownFailsWithCodeMinusOneAndIsPrinted() {
        startGame();
        // With the server stopped, the request fails with code -1 and sub-code 0. The SDK prints a
        // RequestError line naming the URL to standard error, which is captured here and restored
        // in finally.
        sdk.server.stop();
        List<String> errors = new ArrayList<>();
        PrintStream stderr = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            HttpSender.login("alice", "pw", new JsonCallback() {
                @Override
                public void onError(int code, int subCode) {
                    errors.add(code + " " + subCode);
                }
            }, new DefaultRetryPolicy());
            await(() -> !errors.isEmpty());
        } finally {
            System.setErr(stderr);
        }
        assertEquals(List.of("-1 0"), errors);
        assertTrue(printed.toString().contains("RequestError: no reply from http://127.0.0.1:18765/login"));
    }

    @Test
    public void logoutClearsLoginAndRole() {
        startGame();
        // A session and a role are set directly so that logout has both to clear.
        UiPreferences.getInstance().saveSession("s-1", 42);
        Q1PlatformSDK.roleLogin(1, 15, "Enter", 6, "u1");

        Q1PlatformSDK.logout();
        assertFalse(LoginState.hasLoggedIn());
        assertNull(RecordStore.getRecordName());
    }

    @Test
    public void gettersAnswerManifestValuesAndSavedIds() {
        startGame();
        // Manifest values as the getters return them. radid is empty when neither the manifest nor
        // saved ids supply one.
        assertEquals("1001", Q1PlatformSDK.appId());
        assertEquals("q1demokey", Q1PlatformSDK.appKey());
        assertEquals(300, Q1PlatformSDK.recommender());
        assertEquals(7, Q1PlatformSDK.pid());
        assertEquals(70, Q1PlatformSDK.puid());
        assertEquals("", Q1PlatformSDK.radid());

        Q1PlatformSDK.setRadidAndRsid("11", "22");
        assertEquals("11", Q1PlatformSDK.radid());
        assertEquals("22", Q1PlatformSDK.rsid());
        // A 36-character id that stays the same on every call.
        String uuid = Q1PlatformSDK.uuid();
        assertEquals(36, uuid.length());
        assertEquals(uuid, Q1PlatformSDK.uuid());
    }

    @Test
    public void uuidIsMadeAnewWhenTheSavedIdFileIsEmptyOrNotAnId() throws Exception {
        // Granted so the SDK may read the id file on external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File idFile = new File(Environment.getExternalStorageDirectory(), ".q1devid.conf");
        idFile.getParentFile().mkdirs();
        // First an empty file, later a file whose text is not an id: each time a new 36-character
        // id is made. The device id preferences are cleared before the second start so the id
        // cannot come from there.
        Files.write(idFile.toPath(), new byte[0]);
        startGame();
        assertEquals(36, Q1PlatformSDK.uuid().length());

        SdkTestSupport.resetSdk();
        app.getSharedPreferences("q1device_id.xml", 0).edit().clear().commit();
        Files.write(idFile.toPath(), "not-an-id".getBytes());
        startGame();
        assertEquals(36, Q1PlatformSDK.uuid().length());
    }

    @Test
    public void isEmulatorFollowsTheBuild() throws Exception {
        startGame();
        assertFalse(Q1PlatformSDK.isEmulator());

        SdkTestSupport.resetSdk();
        // With the build hardware set to ranchu, a fresh start makes isEmulator return true.
        ShadowBuild.setHardware("ranchu");
        startGame();
        assertTrue(Q1PlatformSDK.isEmulator());
    }

    @Test
    public void setLogcatSwitchesTheSdkLog() {
        // Set before startGame, so the start itself writes logs under the Q1SDK tag.
        Q1PlatformSDK.setLogcat(true);
        startGame();
        assertFalse(ShadowLog.getLogsForTag("Q1SDK").isEmpty());

        ShadowLog.clear();
        Q1PlatformSDK.setLogcat(false);
        // After switching logging off, a report still reaches the server but nothing is logged
        // under the tag.
        Q1PlatformSDK.startEvent("boot", "");
        await(() -> sdk.server.received("report").stream().anyMatch(r -> "startEvent".equals(r.get("event"))));
        assertTrue(ShadowLog.getLogsForTag("Q1SDK").isEmpty());
    }
}
