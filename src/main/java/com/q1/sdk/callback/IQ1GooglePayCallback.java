/*
 * Receives the purchase result: both order identifiers on success, or a code and message.
 */
package com.q1.sdk.callback;

/**
 * Implemented by the game: the outcome of a Google Play purchase.
 */
public interface IQ1GooglePayCallback {
    void onSuccess(String orderNo, String purchaseOrderId);

    void onFailure(int code, String message);
}
