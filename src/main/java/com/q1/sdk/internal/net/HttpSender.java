/*
 * Builds each server call as an ordered form map and sends it through an anonymous Request that
 * parses the body as JSON. Each public method picks a path under the server URL and its own
 * fields. send adds the shared identity fields and turns the reply into onResponse or onError on
 * the caller's JsonCallback, setting its message first. Login calls wrap the caller's callback in
 * SessionCallback, which stores the new session and tells the game before passing the reply on.
 */
package com.q1.sdk.internal.net;

import com.q1.sdk.callback.Q1UserInfo;
import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.Config;
import com.q1.sdk.internal.LoginState;
import com.q1.sdk.internal.UiPreferences;
import com.q1.sdk.internal.http.DefaultRetryPolicy;
import com.q1.sdk.internal.http.Request;
import com.q1.sdk.internal.http.RequestError;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's calls to its server at Config.getServerUrl(). Each carries the app id, the device id
 * and the stored user id and session.
 */
public class HttpSender {

    public static void fetchConfig(JsonCallback callback, DefaultRetryPolicy policy) {
        send("config", params(), callback, policy);
    }

    public static void login(String username, String password, JsonCallback callback, DefaultRetryPolicy policy) {
        // The password is kept for SessionCallback, which stores it, marked formal, with the
        // username returned in the reply.
        send("login", params("username", username, "password", password),
                new SessionCallback(password, true, false, callback), policy);
    }

    public static void trialLogin(JsonCallback callback, DefaultRetryPolicy policy) {
        // An empty password and formal set to false, so the stored login is saved as not formal.
        send("trial", params(), new SessionCallback("", false, false, callback), policy);
    }

    public static void thirdPartyLogin(String appId, String token, String type, String openId,
                                       JsonCallback callback, DefaultRetryPolicy policy) {
        // Only third-party logins also pass errors to the game's login callback, through
        // SessionCallback's thirdParty flag.
        send("thirdlogin", params("thirdAppId", appId, "token", token, "type", type, "openId", openId),
                new SessionCallback("", true, true, callback), policy);
    }

    public static void bind(String username, String password, JsonCallback callback, DefaultRetryPolicy policy) {
        // A plain call with no SessionCallback: the stored session is left as it is, and the
        // caller saves the bound login itself.
        send("bind", params("username", username, "password", password), callback, policy);
    }

    public static void realName(String name, String idNumber, JsonCallback callback, DefaultRetryPolicy policy) {
        send("realName", params("name", name, "idNumber", idNumber), callback, policy);
    }

    public static void recharge(int serverId, String user, int money, String item, String orderNo, String orderSign,
                                JsonCallback callback, DefaultRetryPolicy policy) {
        // Numbers are sent as decimal text: serverId 3 and money 600 become serverId=3 and
        // money=600.
        send("recharge", params("serverId", serverId, "user", user, "money", money, "item", item,
                "orderNo", orderNo, "orderSign", orderSign), callback, policy);
    }

    public static void googlePay(String serverId, String user, String money, String orderNo, String orderSign,
                                 String purchaseData, String signature, JsonCallback callback, DefaultRetryPolicy policy) {
        send("googlePay", params("serverId", serverId, "user", user, "money", money, "orderNo", orderNo,
                "orderSign", orderSign, "purchaseData", purchaseData, "signature", signature), callback, policy);
    }

    public static void report(String event, Map<String, String> fields, JsonCallback callback, DefaultRetryPolicy policy) {
        // The event key is added to the caller's own map, and send then adds the identity fields
        // to that same map, so a map passed in is changed.
        fields.put("event", event);
        send("report", fields, callback, policy);
    }

    static Map<String, String> params(Object... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        // Items alternate key then value and must come in an even number. Each item is turned into
        // text with String.valueOf, so params("a", 1, "b", null) gives a=1 and b=null (the text
        // null), in that order.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(String.valueOf(keysAndValues[i]), String.valueOf(keysAndValues[i + 1]));
        }
        return params;
    }

    private static void send(String path, Map<String, String> params, final JsonCallback callback, DefaultRetryPolicy policy) {
        // Put after the call's own fields, so these four overwrite any field with the same name
        // and come last in the form.
        params.put("appId", Config.getAppId());
        params.put("deviceId", LoginState.getUuid());
        params.put("userId", UiPreferences.getInstance().getUserId());
        params.put("session", UiPreferences.getInstance().getSession());
        new Request<JSONObject>(Config.getServerUrl() + path, params, policy) {
            @Override
            protected JSONObject parse(String body) throws Exception {
                return new JSONObject(body);
            }

            @Override
            protected void deliverResponse(JSONObject reply) {
                // A reply without a numeric code reads as -1, so it goes to onError just like a
                // refusal.
                int code = reply.optInt("code", -1);
                if (code == 0) {
                    callback.onResponse(reply);
                } else {
                    // The message is set before onError because handlers read it through
                    // getMessage. subCode is 200 because the HTTP exchange itself succeeded.
                    callback.message = reply.optString("message");
                    callback.onError(code, HttpURLConnection.HTTP_OK);
                }
            }

            @Override
            protected void deliverError(RequestError error) {
                callback.message = error.getMessage();
                // No usable reply: code -1, plus the status from RequestError, which is 0 when
                // nothing came back and 200 when the body was not JSON.
                callback.onError(-1, error.getStatus());
            }
        }.send();
    }

    /**
     * Stores the session a login reply carries and tells the game, then hands the reply on.
     */
    private static class SessionCallback extends JsonCallback {
        private final String password;
        private final boolean formal;
        private final boolean thirdParty;
        private final JsonCallback callback;

        SessionCallback(String password, boolean formal, boolean thirdParty, JsonCallback callback) {
            this.password = password;
            this.formal = formal;
            this.thirdParty = thirdParty;
            this.callback = callback;
        }

        @Override
        public void onResponse(JSONObject reply) {
            // Only logs the reply.
            super.onResponse(reply);
            JSONObject data = reply.optJSONObject("data");
            // The session and user id from the reply's data object are stored first, then the
            // login; the game and the wrapped callback are told only after both are saved.
            UiPreferences.getInstance().saveSession(data.optString("session"), data.optInt("userId"));
            UiPreferences.getInstance().saveLogin(data.optString("username"), password, formal);
            CallbackRegistry.getInstance().notifyLogin(Q1UserInfo.createFromExisting());
            callback.onResponse(reply);
        }

        @Override
        public void onError(int code, int subCode) {
            super.onError(code, subCode);
            // Only third-party logins pass the error on to the game; username and trial login
            // errors reach only the wrapped callback, which the dialogs use to show the reason.
            if (thirdParty) {
                CallbackRegistry.getInstance().notifyLoginError(code, message);
            }
            // The wrapped callback is a separate object, so the message set on this one is copied
            // over before its onError runs.
            callback.message = message;
            callback.onError(code, subCode);
        }
    }
}
