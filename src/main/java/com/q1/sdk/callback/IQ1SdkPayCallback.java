/*
 * A single result method for the recharge screen, taking a code and a message.
 */
package com.q1.sdk.callback;

/**
 * Implemented by the game: the code and message the recharge screen ended with (0 is paid).
 */
public interface IQ1SdkPayCallback {
    void onResponse(int code, String message);
}
