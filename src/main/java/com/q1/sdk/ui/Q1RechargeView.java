/*
 * Shows one order on screen, sends it to the server when the submit view is clicked, and ends by
 * passing a code and message both to CallbackRegistry and to the activity's result. createIntent
 * packs the six order fields as extras, and onCreate and the click handler read them back under
 * the same keys, so a renamed key must change in every place. Every exit goes through finishWith.
 * A server reply counts as code 0, an error passes its own code, and Back passes 5.
 */
package com.q1.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.q1.sdk.internal.CallbackRegistry;
import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.internal.SdkCore;
import com.q1.sdk.internal.http.DefaultRetryPolicy;
import com.q1.sdk.internal.net.HttpSender;
import com.q1.sdk.internal.net.JsonCallback;

import org.json.JSONObject;

/**
 * The recharge screen: shows the item and amount, sends the order to the server when Pay is
 * pressed, and reports the server's code and message to the game. Back reports a cancel.
 */
public class Q1RechargeView extends Activity {

    /**
     * Builds the intent from the SDK's stored context, so init must have succeeded first. The
     * result set by finishWith only reaches a caller that starts this screen for a result.
     */
    public static Intent createIntent(int serverId, String user, int money, String item, String orderNo, String orderSign) {
        return new Intent(SdkCore.getInstance().getContext(), Q1RechargeView.class)
                .putExtra("serverId", serverId)
                .putExtra("user", user)
                .putExtra("money", money)
                .putExtra("item", item)
                .putExtra("orderNo", orderNo)
                .putExtra("orderSign", orderSign);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.getLayoutRes("q1_recharge"));
        // Kept final so the click handler reads the same order. Missing int extras fall back to 0,
        // and the amount text fills the format string with money, so 600 shows as "Amount: 600"
        // with the test resources.
        final Intent order = getIntent();
        ((TextView) findViewById(ResourceIds.getIdRes("q1_item"))).setText(order.getStringExtra("item"));
        ((TextView) findViewById(ResourceIds.getIdRes("q1_amount"))).setText(
                getString(ResourceIds.getStringRes("q1_recharge_amount"), order.getIntExtra("money", 0)));
        findViewById(ResourceIds.getIdRes("q1_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpSender.recharge(order.getIntExtra("serverId", 0), order.getStringExtra("user"),
                        order.getIntExtra("money", 0), order.getStringExtra("item"), order.getStringExtra("orderNo"),
                        order.getStringExtra("orderSign"), new JsonCallback() {
                            @Override
                            public void onResponse(JSONObject object) {
                                super.onResponse(object);
                                // Any reply delivered here is treated as paid, code 0, with the
                                // reply's message. In the tests a paid order arrives as "0 Paid",
                                // while an unpaid one comes through onError as code 7.
                                finishWith(0, object.optString("message"));
                            }

                            @Override
                            public void onError(int code, int subCode) {
                                super.onError(code, subCode);
                                // code is the server's or the transport's error code, -1 when no
                                // reply came at all. Any non-zero code finishes with
                                // RESULT_CANCELED.
                                finishWith(code, getMessage());
                            }
                        }, new DefaultRetryPolicy());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is reported as code 5 instead of using the default handling, and finishWith still
        // closes the screen.
        finishWith(5, "Cancel");
    }

    private void finishWith(int code, String message) {
        // The game is told before the result is set and the activity finishes. 0 maps to
        // RESULT_OK, and anything else, such as 7 or 5, maps to RESULT_CANCELED.
        CallbackRegistry.getInstance().notifyPayResponse(code, message);
        setResult(code == 0 ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
