/*
 * Receives the user info of each completed login, or the failing login's code and message.
 */
package com.q1.sdk.callback;

/**
 * Implemented by the game: told of each login, or of the error that ended one.
 */
public interface IQ1SdkLoginCallback {
    void onLogin(Q1UserInfo userInfo);

    void onError(int code, String message);
}
