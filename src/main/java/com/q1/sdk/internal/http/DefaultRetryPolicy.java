/*
 * Fixed values read by Request: each connect and each read may take 5000 ms, and a failed post is
 * sent once more, for two attempts in all.
 */
package com.q1.sdk.internal.http;

/**
 * How long one attempt of a request may take, and how many times a failed attempt is repeated.
 */
public class DefaultRetryPolicy {
    public static final int DEFAULT_TIMEOUT_MS = 5000;
    public static final int DEFAULT_MAX_RETRIES = 1;

    public int getTimeoutMs() {
        return DEFAULT_TIMEOUT_MS;
    }

    public int getMaxRetries() {
        return DEFAULT_MAX_RETRIES;
    }
}
