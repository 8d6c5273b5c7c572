/*
 * Produces a device UUID and an IMEI string that all instances share through static fields. The
 * first construction tries, in order, shared preferences, then hidden files in external storage
 * root. Only if both are empty does it derive an id from telephony ids, the android id or
 * randomness. Each value it resolves is written back to preferences and, with storage permission,
 * to the external file, so a value found in either store restores the other. Later constructions
 * just reuse the statics. getImei fills the IMEI lazily through the SDK core's context when
 * construction found none.
 */
package com.q1.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceIdentifier {
    /**
     * Set once under the class lock and never reset, so a later context passed to the constructor
     * cannot change it.
     */
    protected static UUID deviceUuid;
    protected static String imei;

    public DeviceIdentifier(Context context) {
        if (deviceUuid == null) {
            synchronized (DeviceIdentifier.class) {
                if (deviceUuid == null) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("q1device_id.xml", Context.MODE_PRIVATE);
                    String id = sharedPreferences.getString("device_id", null);
                    String storedImei = sharedPreferences.getString("imei", null);
                    // The external file is consulted only when preferences lack the value. Reading
                    // is gated on the write-storage permission, the same check used for writing.
                    if (TextUtils.isEmpty(id) && LoginState.hasPermission(context, LoginState.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                        id = readFromExternalFile(".q1devid.conf");
                    }
                    if (TextUtils.isEmpty(storedImei) && LoginState.hasPermission(context, LoginState.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                        storedImei = readFromExternalFile(".q1imei.conf");
                    }
                    // An IMEI found in either store is written back to both. The external write is
                    // skipped when the file already exists.
                    if (!TextUtils.isEmpty(storedImei)) {
                        imei = storedImei;
                        sharedPreferences.edit().putString("imei", imei).commit();
                        if (LoginState.hasPermission(context, LoginState.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                            saveToExternalFile(imei, ".q1imei.conf");
                        }
                    }
                    if (!TextUtils.isEmpty(id)) {
                        try {
                            // A malformed stored id is logged and ignored, so deviceUuid stays
                            // null and a new id is generated below.
                            deviceUuid = UUID.fromString(id);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    if (deviceUuid != null) {
                        // Rewriting both stores keeps them in step. An id read from the file
                        // repopulates cleared preferences, and one read from preferences recreates
                        // a deleted file.
                        sharedPreferences.edit().putString("device_id", deviceUuid.toString()).commit();
                        if (LoginState.hasPermission(context, LoginState.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                            saveToExternalFile(deviceUuid.toString(), ".q1devid.conf");
                        }
                    } else {
                        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                        String deviceId = "";
                        String serial = "";
                        try {
                            // Telephony ids are read only with phone-state permission. A
                            // SecurityException or a missing permission leaves both as empty
                            // strings, which routes generation to the android id.
                            if (LoginState.hasPermission(context, LoginState.PermissionType.READ_PHONE_STATE)) {
                                TelephonyManager manager = (TelephonyManager) context.getSystemService("phone");
                                deviceId = manager.getDeviceId();
                                serial = manager.getSimSerialNumber();
                            }
                        } catch (SecurityException e) {
                        }
                        // Prefer telephony ids, then a usable android id, else a random UUID
                        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(serial) || deviceId.equals("000000000000000")) {
                            // A missing android id, or this one fixed value, gives a random UUID.
                            // It then becomes permanent once it is saved below.
                            if (TextUtils.isEmpty(androidId) || "9774d56d682e549c".equals(androidId)) {
                                deviceUuid = UUID.randomUUID();
                            } else {
                                // A name-based UUID from the android id bytes, so the same android
                                // id always maps to the same device UUID.
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes());
                            }
                        } else {
                            // The android id hash fills the high 64 bits. In the low 64 bits, the
                            // device id hash takes the upper half and the SIM serial hash the
                            // lower half. The mask stops a negative serial hash from
                            // sign-extending over the device id half: a serial hash of -1 becomes
                            // 0x00000000FFFFFFFF before the OR.
                            deviceUuid = new UUID(androidId.hashCode(), ((long) deviceId.hashCode() << 32) | (serial.hashCode() & 0xffffffffL));
                        }
                        // The telephony id is stored as the IMEI even when the UUID came from
                        // another branch, for example when only the SIM serial was empty.
                        if (!TextUtils.isEmpty(deviceId)) {
                            imei = deviceId;
                            sharedPreferences.edit().putString("imei", imei).commit();
                            if (LoginState.hasPermission(context, LoginState.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                                saveToExternalFile(imei, ".q1imei.conf");
                            }
                        }
                        sharedPreferences.edit().putString("device_id", deviceUuid.toString()).commit();
                        if (LoginState.hasPermission(context, LoginState.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                            saveToExternalFile(deviceUuid.toString(), ".q1devid.conf");
                        }
                    }
                }
            }
        }
    }

    public UUID getDeviceUuid() {
        return deviceUuid;
    }

    public String getImei() {
        // This lazy path looks in preferences first, then asks telephony if phone-state permission
        // is granted. A value found through telephony is persisted to both stores.
        if (TextUtils.isEmpty(imei)) {
            Context context = SdkCore.getInstance().getContext();
            SharedPreferences sharedPreferences = context.getSharedPreferences("q1device_id.xml", Context.MODE_PRIVATE);
            String storedImei = sharedPreferences.getString("imei", null);
            if (!TextUtils.isEmpty(storedImei)) {
                imei = storedImei;
            } else {
                try {
                    if (LoginState.hasPermission(context, LoginState.PermissionType.READ_PHONE_STATE)) {
                        imei = ((TelephonyManager) context.getSystemService("phone")).getDeviceId();
                        if (!TextUtils.isEmpty(imei)) {
                            sharedPreferences.edit().putString("imei", imei).commit();
                            if (LoginState.hasPermission(context, LoginState.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                                saveToExternalFile(imei, ".q1imei.conf");
                            }
                        }
                    }
                } catch (SecurityException e) {
                }
            }
        }
        // Never returns null; an unavailable IMEI comes back as an empty string.
        return TextUtils.isEmpty(imei) ? "" : imei;
    }

    // Writes the content only if the file does not exist yet
    private static void saveToExternalFile(String content, String filePath) {
        // Files are placed directly in the primary external storage root under dot-prefixed names.
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(dir, filePath);
        if (file != null && !file.exists()) {
            try {
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
                try {
                    writer.write(content);
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            } catch (FileNotFoundException e3) {
                e3.printStackTrace();
            }
        }
    }

    private static String readFromExternalFile(String filePath) {
        String out = null;
        try {
            String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File dir = new File(sdCardPath);
            File file = new File(dir, filePath);
            // Returns null when the storage root or the file is missing. An exception while
            // reading also returns null, because out is assigned only after the loop ends.
            if (dir.exists() && file.exists()) {
                FileReader fr = new FileReader(file);
                StringBuilder builder = new StringBuilder();
                char[] buffer = new char[100];
                while (true) {
                    // Reads in chunks of 100 chars until read reports no more data, then returns
                    // the text as read, untrimmed.
                    int read = fr.read(buffer);
                    if (read > 0) {
                        builder.append(buffer, 0, read);
                    } else {
                        fr.close();
                        out = builder.toString();
                        return out;
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return out;
        }
    }
}
