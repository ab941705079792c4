// Stand-in for OkGo's StringCallback: told on the main thread when a request starts and ends.
package com.lzy.okgo.callback;

import com.lzy.okgo.request.base.Request;

public abstract class StringCallback {
    public void onStart(Request<String, ? extends Request> request) {
    }

    public abstract void onSuccess(String body);

    public abstract void onError(Exception e);
}
