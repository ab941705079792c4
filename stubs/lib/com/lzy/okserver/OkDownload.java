// Stand-in for OkServer's OkDownload: makes a download task for a request.
package com.lzy.okserver;

import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.a.b;

public class OkDownload {
    public static b request(String tag, Request<?, ?> request) {
        return new b(tag, request);
    }
}
