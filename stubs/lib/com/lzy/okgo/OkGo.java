// Stand-in for OkGo (not served by any registry here): builds the HTTP requests the app makes.
package com.lzy.okgo;

import com.lzy.okgo.request.base.Request;

public class OkGo {
    /** A form POST to url. */
    public static <T> Request<T, ?> post(String url) {
        return new Request<>(url, true);
    }

    /** A GET of url, as the download task takes it. */
    public static <T> Request<T, ?> get(String url) {
        return new Request<>(url, false);
    }
}
