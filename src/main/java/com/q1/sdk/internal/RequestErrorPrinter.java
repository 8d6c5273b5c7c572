/*
 * Global request error listener, installed by SdkCore.init, that only prints each failure's stack
 * trace.
 */
package com.q1.sdk.internal;

import com.q1.sdk.internal.http.Request;
import com.q1.sdk.internal.http.RequestError;

class RequestErrorPrinter implements Request.ErrorListener {
    @Override
    public void onErrorResponse(Request<?> request, RequestError error) {
        error.printStackTrace();
    }
}
