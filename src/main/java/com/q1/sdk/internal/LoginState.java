/*
 * Small static helpers shared across the SDK: a main-thread toast, the device UUID, login checks
 * read from UiPreferences, share-code recognition and permission checks. showToast and getUuid
 * take their context from SdkCore.
 */
package com.q1.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.regex.Pattern;

/**
 * Static answers about the device and the stored login.
 */
public class LoginState {

    /**
     * A marker character, "rad:rs", and the same marker again, such as "#123:456#".
     */
    private static final Pattern SHARE_CODE = Pattern.compile("([^\\w:])\\w+:\\w+\\1");

    public enum PermissionType {
        WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE
    }

    /**
     * Posted to the main thread, as init may run on the game's thread. The context is taken now,
     * because a failed init drops it before the toast runs.
     */
    public static void showToast(final int resId) {
        final Context context = SdkCore.getInstance().getContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String getUuid() {
        // A new DeviceIdentifier is built on each call, and its UUID is returned as text.
        return new DeviceIdentifier(SdkCore.getInstance().getContext()).getDeviceUuid().toString();
    }

    public static boolean hasLoggedIn() {
        // A null stored session and an empty one both count as logged out.
        return !TextUtils.isEmpty(UiPreferences.getInstance().getSession());
    }

    /**
     * Logged in with an account that is not yet bound to a username.
     */
    public static boolean isTrialUser() {
        return hasLoggedIn() && !UiPreferences.getInstance().isFormalUser();
    }

    public static boolean isShareCode(String text) {
        // matches requires the whole text to fit. "#123:456#" is a share code; "#123:456*" is not,
        // because the closing marker must repeat the opening one; "x12:34x" is not, because
        // letters, digits, _ and : cannot be markers. Null returns false.
        return text != null && SHARE_CODE.matcher(text).matches();
    }

    public static boolean hasPermission(Context context, PermissionType type) {
        // The enum name is appended to android.permission., so each constant must spell a platform
        // permission exactly; for example, READ_PHONE_STATE gives
        // android.permission.READ_PHONE_STATE.
        return context.checkCallingOrSelfPermission("android.permission." + type.name())
                == PackageManager.PERMISSION_GRANTED;
    }
}
