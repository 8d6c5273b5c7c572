/*
 * A process-wide holder for login, payment and Google payment callbacks. SDK entry points register
 * one listener of each kind through package-private setters. The login helpers and payment flows
 * then send results out through the notify methods. Copy-on-write sets let notifiers iterate
 * without locks while a setter swaps the listener; a notification already in progress still
 * reaches the listener in its snapshot. Both payment setters share payLock.
 */
package com.q1.sdk.internal;

import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.callback.Q1UserInfo;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public final class CallbackRegistry {
    /**
     * volatile so double-checked locking in getInstance never hands another thread a partly built
     * registry.
     */
    private static volatile CallbackRegistry instance;
    private CopyOnWriteArraySet<IQ1GooglePayCallback> googlePayCallbacks;
    private CopyOnWriteArraySet<IQ1SdkPayCallback> payCallbacks;
    private Object loginLock = new Object();
    private Object payLock = new Object();
    private CopyOnWriteArraySet<IQ1SdkLoginCallback> loginCallbacks = new CopyOnWriteArraySet<>();

    private CallbackRegistry() {
        this.googlePayCallbacks = new CopyOnWriteArraySet<>();
        this.payCallbacks = new CopyOnWriteArraySet<>();
    }

    public static CallbackRegistry getInstance() {
        if (instance == null) {
            synchronized (CallbackRegistry.class) {
                if (instance == null) {
                    instance = new CallbackRegistry();
                }
            }
        }
        return instance;
    }

    // Each setter replaces any previously registered callback
    void setLoginCallback(IQ1SdkLoginCallback callback) {
        synchronized (this.loginLock) {
            this.loginCallbacks.clear();
            // Clearing first keeps at most one listener per kind. A null callback leaves the set
            // empty, which unregisters that kind.
            if (callback != null && !this.loginCallbacks.contains(callback)) {
                this.loginCallbacks.add(callback);
            }
        }
    }

    void setPayCallback(IQ1SdkPayCallback callback) {
        synchronized (this.payLock) {
            this.payCallbacks.clear();
            if (callback != null && !this.payCallbacks.contains(callback)) {
                this.payCallbacks.add(callback);
            }
        }
    }

    void setGooglePayCallback(IQ1GooglePayCallback callback) {
        synchronized (this.payLock) {
            this.googlePayCallbacks.clear();
            if (callback != null && !this.googlePayCallbacks.contains(callback)) {
                this.googlePayCallbacks.add(callback);
            }
        }
    }

    public void notifyGooglePaySuccess(String orderNo, String orderId) {
        Iterator<IQ1GooglePayCallback> it = this.googlePayCallbacks.iterator();
        while (it.hasNext()) {
            // Iterates a snapshot of the set; with no listener registered, the result is dropped
            // without notice.
            it.next().onSuccess(orderNo, orderId);
        }
    }

    public void notifyGooglePayFailure(int errorCode, String message) {
        Iterator<IQ1GooglePayCallback> it = this.googlePayCallbacks.iterator();
        while (it.hasNext()) {
            it.next().onFailure(errorCode, message);
        }
    }

    public void notifyPayResponse(int errorCode, String message) {
        Iterator<IQ1SdkPayCallback> it = this.payCallbacks.iterator();
        while (it.hasNext()) {
            it.next().onResponse(errorCode, message);
        }
    }

    public void notifyLogin(Q1UserInfo userInfo) {
        Iterator<IQ1SdkLoginCallback> it = this.loginCallbacks.iterator();
        while (it.hasNext()) {
            it.next().onLogin(userInfo);
        }
    }

    /**
     * The resource id is resolved through the core's context, so the core must hold a context
     * before a login error is reported this way.
     */
    public void notifyLoginErrorRes(int code, int resId) {
        Iterator<IQ1SdkLoginCallback> it = this.loginCallbacks.iterator();
        while (it.hasNext()) {
            it.next().onError(code, SdkCore.getInstance().getContext().getString(resId));
        }
    }

    public void notifyLoginError(int code, String message) {
        Iterator<IQ1SdkLoginCallback> it = this.loginCallbacks.iterator();
        while (it.hasNext()) {
            it.next().onError(code, message);
        }
    }

    /**
     * Empties all three kinds at once, without taking the setter locks. Results that arrive
     * afterwards are discarded until callbacks are set again.
     */
    public void clearCallbacks() {
        this.loginCallbacks.clear();
        this.payCallbacks.clear();
        this.googlePayCallbacks.clear();
    }
}
