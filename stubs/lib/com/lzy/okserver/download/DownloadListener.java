// Stand-in for OkServer's DownloadListener: told on the main thread when a download starts,
// progresses, fails or finishes.
package com.lzy.okserver.download;

import com.lzy.okgo.model.Progress;

import java.io.File;

public abstract class DownloadListener {
    /**
     * The tag is dropped here; OkServer keeps it on the listener.
     */
    public DownloadListener(Object tag) {
    }

    public abstract void onStart(Progress progress);

    public abstract void onProgress(Progress progress);

    public abstract void onError(Progress progress);

    public abstract void onFinish(File file, Progress progress);
}
