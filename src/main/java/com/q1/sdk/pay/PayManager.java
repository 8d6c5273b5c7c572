/*
 * Handles one Google Play purchase across two calls. pay remembers the order fields on the
 * singleton and starts the buy intent. handleActivityResult, fed from the game's onActivityResult,
 * reads the returned purchase and sends it with its signature to the server's googlePay call. The
 * game hears the result through CallbackRegistry: success only after the server accepts the
 * purchase, and failure for cancels, unreadable data and server refusals. init must run first or
 * every pay fails as unavailable; release undoes init.
 */
package com.q1.sdk.pay;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.http.DefaultRetryPolicy;
import com.q1.sdk.internal.net.HttpSender;
import com.q1.sdk.internal.net.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play purchases: starts the store's buy screen with request code 10001, and sends the
 * purchase that comes back to the server before telling the game.
 */
public class PayManager {
    public static final int REQUEST_CODE = 10001;

    private static PayManager instance;
    /**
     * Null until init finds in-app billing supported, and null again after release; isAvailable
     * tests exactly this.
     */
    private InAppBillingService billing;
    private String serverId;
    private String user;
    private String money;
    private String orderNo;
    private String orderSign;

    public static synchronized PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    public void init(Activity activity) {
        InAppBillingService service = new InAppBillingService(activity);
        // Kept only when in-app items are supported; otherwise billing stays null and pay reports
        // RESULT_BILLING_UNAVAILABLE at once.
        billing = service.isBillingSupported(InAppBillingService.ITEM_TYPE_INAPP) == InAppBillingService.RESULT_OK
                ? service : null;
    }

    public boolean isAvailable() {
        return billing != null;
    }

    public void pay(Activity activity, String serverId, String user, String money, String item, String orderNo,
                    String orderSign) {
        if (!isAvailable()) {
            CallbackRegistry.getInstance().notifyGooglePayFailure(InAppBillingService.RESULT_BILLING_UNAVAILABLE,
                    "Google Play billing is not available");
            return;
        }
        // Stored for handleActivityResult, which runs later; a second pay before the first result
        // arrives overwrites them.
        this.serverId = serverId;
        this.user = user;
        this.money = money;
        this.orderNo = orderNo;
        this.orderSign = orderSign;
        activity.startActivityForResult(billing.getBuyIntent(item, InAppBillingService.ITEM_TYPE_INAPP, orderNo),
                REQUEST_CODE);
    }

    /**
     * requestCode is not read, so the caller passes only results that came back with REQUEST_CODE.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent counts as no purchase, so nothing is read from it.
        String purchaseData = data == null ? null : data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
        if (resultCode != Activity.RESULT_OK || purchaseData == null) {
            // The store's response code is used when present; a missing intent or a missing code
            // is treated as RESULT_USER_CANCELED.
            int response = data == null ? InAppBillingService.RESULT_USER_CANCELED
                    : data.getIntExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_USER_CANCELED);
            CallbackRegistry.getInstance().notifyGooglePayFailure(response, "No purchase");
            return;
        }
        final String purchaseOrderId;
        try {
            // The store's order id is taken from the purchase JSON; a missing orderId or malformed
            // JSON ends in RESULT_ERROR without contacting the server.
            purchaseOrderId = new JSONObject(purchaseData).getString("orderId");
        } catch (JSONException e) {
            CallbackRegistry.getInstance().notifyGooglePayFailure(InAppBillingService.RESULT_ERROR, "Unreadable purchase");
            return;
        }
        // Copied to a final local so the callback reports this purchase's order even if a later
        // pay changes orderNo before the reply.
        final String order = orderNo;
        HttpSender.googlePay(serverId, user, money, order, orderSign, purchaseData,
                data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE), new JsonCallback() {
                    @Override
                    public void onResponse(JSONObject object) {
                        super.onResponse(object);
                        // The game gets the SDK's order number together with the store's order id.
                        CallbackRegistry.getInstance().notifyGooglePaySuccess(order, purchaseOrderId);
                    }

                    @Override
                    public void onError(int code, int subCode) {
                        super.onError(code, subCode);
                        // The server's code, or -1 when no usable reply came, reaches the game
                        // with its message.
                        CallbackRegistry.getInstance().notifyGooglePayFailure(code, getMessage());
                    }
                }, new DefaultRetryPolicy());
    }

    public void release() {
        // After this, isAvailable is false, so pay fails until init runs again.
        billing = null;
    }
}
