/*
 * Robolectric tests for the game activity. They check that it starts with a UnityPlayer as its
 * content, sets the SDK debug flag from its own Q1Debug meta-data on every start, forwards new
 * intents to the messaging service, and answers permission checks. setUp resets the SDK before
 * each test so every test starts from the same state.
 */
package com.q1.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;

import com.google.firebase.messaging.MessageForwardingService;
import com.q1.sdk.SdkTestSupport;
import com.q1.sdk.internal.SdkCore;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CBBUnityActivityTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
    }

    @Test
    public void startShowsUnityPlayerAndQ1DebugMetaDataDecidesDebug() throws Exception {
        // Set to true first to show that starting the activity overrides it: with no Q1Debug entry
        // the flag ends up false.
        SdkCore.getInstance().setDebug(true);
        CBBUnityActivity activity = Robolectric.buildActivity(CBBUnityActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(activity.isResumed());
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertFalse(SdkCore.getInstance().isDebug());

        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = packageManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        // The flag comes from the activity's meta-data, not the application's. So the activity
        // entry in the shadow package manager is changed, and then a fresh activity is started to
        // read it.
        info.metaData.putBoolean("Q1Debug", true);
        shadowOf(packageManager).addOrUpdateActivity(info);
        Robolectric.buildActivity(CBBUnityActivity.class).setup();
        assertTrue(SdkCore.getInstance().isDebug());

        // A null meta-data bundle is treated like a missing key: debug ends up false.
        info.metaData = null;
        shadowOf(packageManager).addOrUpdateActivity(info);
        Robolectric.buildActivity(CBBUnityActivity.class).setup();
        assertFalse(SdkCore.getInstance().isDebug());
    }

    @Test
    public void newIntentIsForwardedToMessageForwardingService() {
        ActivityController<CBBUnityActivity> controller = Robolectric.buildActivity(CBBUnityActivity.class).setup();
        // Delivered to the running activity as a new intent. The forwarded service intent keeps
        // the data URI and the extras, and it carries the messaging RECEIVE action.
        controller.newIntent(new Intent().setData(Uri.parse("q1://push/7")).putExtra("title", "Event"));

        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("Event", forwarded.getStringExtra("title"));
        assertEquals(Uri.parse("q1://push/7"), forwarded.getData());
    }

    @Test
    public void checkDevicePermissionAnswersWhetherGranted() {
        CBBUnityActivity activity = Robolectric.buildActivity(CBBUnityActivity.class).setup().get();
        // Granted after the activity was built, so the check reads permissions when it is called,
        // not at startup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        assertTrue(activity.checkDevicePermission(Manifest.permission.READ_PHONE_STATE));
        assertFalse(activity.checkDevicePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
}
