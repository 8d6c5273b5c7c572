/*
 * The base class for every reply handler. Its default methods only log, so a plain instance, as
 * Stats uses, ignores the outcome. Subclasses override both methods and read getMessage inside
 * onError.
 */
package com.q1.sdk.internal.net;

import com.q1.sdk.internal.SdkLogger;

import org.json.JSONObject;

/**
 * Told of one reply of the SDK's server. onResponse gets a reply whose code is 0; onError gets
 * the reply's code, or -1 when no reply came, and the HTTP status.
 */
public class JsonCallback {
    /**
     * Package-private so HttpSender can set it before calling onError; empty until a failure.
     */
    String message = "";

    public void onResponse(JSONObject object) {
        SdkLogger.logInfo("JsonCallback onResponse: " + object);
    }

    public void onError(int code, int subCode) {
        SdkLogger.logError("JsonCallback onError code: " + code + " subCode: " + subCode + " " + message);
    }

    /**
     * The server's reason for a refusal, or why no reply came.
     */
    public String getMessage() {
        return message;
    }
}
