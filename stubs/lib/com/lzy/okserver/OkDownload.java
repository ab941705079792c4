// Stand-in for OkServer's OkDownload: makes a download task for a request.
package com.lzy.okserver;

import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.download.DownloadTask;

public class OkDownload {
    /**
     * Always a new task; OkDownload returns the task already held under the tag.
     */
    public static DownloadTask request(String tag, Request<?, ?> request) {
        return new DownloadTask(tag, request);
    }
}
