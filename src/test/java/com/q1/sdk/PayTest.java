/*
 * Payment tests. The game calls pay, the SDK starts Q1RechargeView for a result, and the test
 * builds that screen from the started intent and then clicks submit or backs out of it. Logging in
 * goes straight through HttpSender to skip the dialogs, and told collects callback results as
 * "code message" strings in the order they arrive. The server decides paid or unpaid through
 * setPaying, and config set before startGame can make trial users bind first. Google Play
 * purchases are simulated by answering the billing request with a result intent.
 */
package com.q1.sdk;

import static com.q1.sdk.SdkTestSupport.await;
import static com.q1.sdk.SdkTestSupport.fill;
import static com.q1.sdk.SdkTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.q1.ext.CBBUnityActivity;
import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.http.DefaultRetryPolicy;
import com.q1.sdk.internal.net.HttpSender;
import com.q1.sdk.internal.net.JsonCallback;
import com.q1.sdk.pay.PayManager;
import com.q1.sdk.ui.BindDialog;
import com.q1.sdk.ui.Q1RechargeView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    @Rule
    public final SdkTestSupport.FreshSdk sdk = new SdkTestSupport.FreshSdk();
    /**
     * Thread-safe so that await can poll it while callbacks append to it.
     */
    private final List<String> told = new CopyOnWriteArrayList<>();

    private void pay(String orderNo) {
        // Server 3, user u1, amount 600, item gems. The callback records "code message", for
        // example "7 Unpaid".
        Q1PlatformSDK.pay(3, "u1", 600, "gems", orderNo, "sign", (code, message) -> told.add(code + " " + message));
    }

    private void logIn(boolean trial) {
        JsonCallback done = new JsonCallback() {
            @Override
            public void onResponse(JSONObject object) {
                told.add("logged in");
            }
        };
        if (trial) {
            HttpSender.trialLogin(done, new DefaultRetryPolicy());
        } else {
            HttpSender.login("alice", "pw1", done, new DefaultRetryPolicy());
        }
        // remove returns true only once the marker is present, and it takes the marker out, so
        // told is empty again for the payment results.
        await(() -> told.remove("logged in"));
    }

    /** The recharge screen the game's activity started for result with request code 1. */
    private Q1RechargeView rechargeScreen(CBBUnityActivity game) {
        // Robolectric records the start instead of launching the screen, so the screen is built
        // here from the same intent after checking request code 1.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(Q1RechargeView.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(Q1RechargeView.class, started.intent).setup().get();
    }

    private String text(Activity activity, String id) {
        return ((TextView) activity.findViewById(ResourceIds.getIdRes(id))).getText().toString();
    }

    @Test
    public void payNeedsALoginThenTheRechargeScreenReportsTheServersAnswer() {
        CBBUnityActivity game = startGame().get();
        pay("order-1");
        // Without a login, pay only shows a toast and starts nothing.
        assertEquals("请先登录，再充值!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        logIn(false);
        pay("order-1");
        Q1RechargeView recharge = rechargeScreen(game);
        assertEquals("gems", text(recharge, "q1_item"));
        assertEquals("Amount: 600", text(recharge, "q1_amount"));
        recharge.findViewById(ResourceIds.getIdRes("q1_submit")).performClick();
        await(() -> !told.isEmpty());
        // The server answers this order as unpaid: the game gets code 7, and the screen finishes
        // with RESULT_CANCELED.
        assertEquals(List.of("7 Unpaid"), told);
        assertTrue(recharge.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recharge).getResultCode());
        assertEquals("order-1", sdk.server.received("recharge").get(0).get("orderNo"));
        // A payment report is sent as well.
        await(() -> sdk.server.received("report").stream().anyMatch(r -> "reportPayment".equals(r.get("event"))));
    }

    @Test
    public void paidOrderFinishesOkAndBackReportsACancel() {
        CBBUnityActivity game = startGame().get();
        logIn(false);
        // Makes the server answer orders as paid, which gives code 0 and RESULT_OK.
        sdk.server.setPaying(true);
        pay("order-2");
        Q1RechargeView recharge = rechargeScreen(game);
        recharge.findViewById(ResourceIds.getIdRes("q1_submit")).performClick();
        await(() -> !told.isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(recharge).getResultCode());

        pay("order-3");
        // Back on the next order reports "5 Cancel", recorded after the paid result.
        rechargeScreen(game).onBackPressed();
        assertEquals(List.of("0 Paid", "5 Cancel"), told);
    }

    @Test
    public void trialUserBindsBeforeTheRechargeScreenStarts() {
        // The server's config makes trial users bind before paying, so pay shows a BindDialog and
        // starts nothing.
        sdk.server.putConfig("TryUserBindBeforePay", "1");
        CBBUnityActivity game = startGame().get();
        logIn(true);
        pay("order-4");
        await(() -> ShadowDialog.getLatestDialog() instanceof BindDialog);
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        Dialog bind = ShadowDialog.getLatestDialog();
        fill(bind, "q1_username", "bob", "q1_password", "pw2");
        // Peek leaves the started intent in place for rechargeScreen to take. Binding is what lets
        // the screen start.
        await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        rechargeScreen(game);
    }

    @Test
    public void googlePayFailsWithoutAPurchaseAndSucceedsWithOne() throws Exception {
        ActivityController<CBBUnityActivity> controller = startGame();
        CBBUnityActivity game = controller.get();
        IQ1GooglePayCallback callback = new IQ1GooglePayCallback() {
            @Override
            public void onSuccess(String orderNo, String purchaseOrderId) {
                told.add("success " + orderNo + " " + purchaseOrderId);
            }

            @Override
            public void onFailure(int code, String message) {
                told.add("failure " + code);
            }
        };
        Q1PlatformSDK.googlePay(3, "u1", 600, "gems", "order-5", "sign", callback);
        ShadowActivity.IntentForResult buy = shadowOf(game).getNextStartedActivityForResult();
        // The billing request uses request code 10001 and passes the item as the sku.
        assertEquals(10001, buy.requestCode);
        assertEquals("gems", buy.intent.getStringExtra("sku"));
        // An empty result intent has no purchase data, which gives failure code 1.
        shadowOf(game).receiveResult(buy.intent, Activity.RESULT_OK, new Intent());
        assertEquals(List.of("failure 1"), told);

        Q1PlatformSDK.googlePay(3, "u1", 600, "gems", "order-6", "sign", callback);
        buy = shadowOf(game).getNextStartedActivityForResult();
        // The purchase echoes the developerPayload from the request. The SDK then reports the
        // order to the server and calls onSuccess with the order number and the purchase's
        // orderId.
        String purchase = new JSONObject().put("orderId", "GPA.6").put("productId", "gems")
                .put("developerPayload", buy.intent.getStringExtra("developerPayload")).toString();
        shadowOf(game).receiveResult(buy.intent, Activity.RESULT_OK,
                new Intent().putExtra(InAppBillingService.INAPP_PURCHASE_DATA, purchase));
        await(() -> told.size() == 2);
        assertEquals("success order-6 GPA.6", told.get(1));
        assertEquals("order-6", sdk.server.received("googlePay").get(0).get("orderNo"));

        // Destroying the game activity leaves PayManager unavailable.
        controller.pause().stop().destroy();
        assertFalse(PayManager.getInstance().isAvailable());
    }
}
