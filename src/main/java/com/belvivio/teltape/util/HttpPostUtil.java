/*
 * Sends a form POST to AppConfig.serverUrl plus action and maps OkGo's callbacks onto
 * HttpCallback. Start hands the request on and success hands the body on. An error is printed and
 * turned into an empty result, so the caller gets one onResult call in both cases.
 */
package com.belvivio.teltape.util;

import android.content.Context;

import com.belvivio.teltape.capplication.AppConfig;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.base.Request;

import java.util.Map;

public class HttpPostUtil {
    /**
     * Posts params as a form to the server address followed by action.
     */
    public static void post(Context context, String action, Map<String, ?> params, final HttpCallback callback) {
        Request<String, ?> request = OkGo.post(AppConfig.serverUrl + action);
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // Each value is sent as its String.valueOf text, so a null value is sent as "null".
            request.params(entry.getKey(), String.valueOf(entry.getValue()));
        }
        request.execute(new StringCallback() {
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                callback.onRequest(request);
            }

            @Override
            public void onSuccess(String body) {
                callback.onResult(body);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                callback.onResult("");
            }
        });
    }
}
