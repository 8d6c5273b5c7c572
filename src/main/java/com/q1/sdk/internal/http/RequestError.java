/*
 * An exception whose status HttpSender passes on to callbacks as subCode; the message and cause
 * are kept by Exception.
 */
package com.q1.sdk.internal.http;

/**
 * A request that got no usable reply. The status is the HTTP status, or 0 when no reply came.
 */
public class RequestError extends Exception {
    private final int status;

    public RequestError(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
