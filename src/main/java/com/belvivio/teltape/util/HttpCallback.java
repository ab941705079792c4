package com.belvivio.teltape.util;

import com.lzy.okgo.request.base.Request;

/**
 * Answer of HttpPostUtil.post on the main thread. A failed request gives an empty body, which
 * does not parse as JSON.
 */
public abstract class HttpCallback {
    /**
     * Called as the request starts; by default it does nothing.
     */
    public void onRequest(Request<String, ? extends Request> request) {
    }

    /**
     * Gets the response body, or "" when the request failed.
     */
    public abstract void onResult(String result);
}
