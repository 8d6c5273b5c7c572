/*
 * A Unity activity built on the UniWebView plugin base. It reads a Q1Debug flag from its own
 * manifest meta-data, hands the flag to the platform SDK, and only then runs the base creation. It
 * passes activity results to both the base class and the SDK. New intents are relayed to
 * Firebase's message forwarding service, but only when that class could be loaded.
 */
package com.q1.ext;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.onevcat.uniwebview.AndroidPlugin;
import com.q1.sdk.Q1PlatformSDK;

public class CBBUnityActivity extends AndroidPlugin {
    /**
     * Set by reflection in onCreate and left null when Firebase messaging is not on the classpath;
     * a null value turns onNewIntent into logging only.
     */
    Class MessageForwardingService = null;
    Boolean Q1Debug = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        readMetaDataFromActivity();
        Q1PlatformSDK.setDebug(this.Q1Debug);
        try {
            // Looking the class up by name keeps Firebase optional: a miss only prints the stack
            // trace, and creation goes on.
            this.MessageForwardingService = Class.forName("com.google.firebase.messaging.MessageForwardingService");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Drop any player left over before the base activity creates a new one
        if (this.mUnityPlayer != null) {
            this.mUnityPlayer.quit();
            this.mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);
        Log.d("Unity   ", "activity onCreate called!");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Unity   ", "onActivityResult!");
        super.onActivityResult(requestCode, resultCode, data);
        // The base activity handles the result first, then the SDK receives the same request code,
        // so both see every result.
        Q1PlatformSDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("Unity   ", "onNewIntent!");
        // Forward the incoming intent to the Firebase messaging service when it is available
        if (this.MessageForwardingService != null) {
            Intent messageForwardingService = new Intent(this, this.MessageForwardingService);
            messageForwardingService.setAction("com.google.android.c2dm.intent.RECEIVE");
            // The incoming extras and data URI are copied onto an intent with the RECEIVE action
            // before the service is started with it.
            messageForwardingService.putExtras(intent);
            messageForwardingService.setData(intent.getData());
            startService(messageForwardingService);
        }
    }

    private void readMetaDataFromActivity() {
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or a missing key both give false; a lookup failure leaves
            // the field at its false default.
            this.Q1Debug = activityInfo.metaData != null && activityInfo.metaData.getBoolean("Q1Debug");
            Log.d("Unity   ", "Q1Debug:" + this.Q1Debug);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public boolean checkDevicePermission(String permissionStr) {
        // True only when the check returns PERMISSION_GRANTED for the calling process or this app.
        boolean hasPermission = checkCallingOrSelfPermission(permissionStr) == PackageManager.PERMISSION_GRANTED;
        Log.d("Unity   ", "checkDevicePermission:" + permissionStr + " is " + hasPermission);
        return hasPermission;
    }
}
