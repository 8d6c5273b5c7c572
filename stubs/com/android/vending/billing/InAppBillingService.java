// Stand-in for the Play Store's in-app billing service (a billing service, not part of this
// project). It supports billing and hands out the buy screen's intent, but it never makes a
// purchase: a result carries one only when the test that delivers the result put it there.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private final String packageName;

    public InAppBillingService(Context context) {
        packageName = context.getPackageName();
    }

    public int isBillingSupported(String type) {
        return ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * The intent of the store's buy screen for one item; the developer payload comes back in the
     * purchase.
     */
    public Intent getBuyIntent(String sku, String type, String developerPayload) {
        // Play's billing service returns a Bundle holding a PendingIntent; this stub returns a
        // plain Intent with the arguments as extras.
        return new Intent(ACTION_BUY)
                .putExtra("packageName", packageName)
                .putExtra("sku", sku)
                .putExtra("type", type)
                .putExtra("developerPayload", developerPayload);
    }
}
