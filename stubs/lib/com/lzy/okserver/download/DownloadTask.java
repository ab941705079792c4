// Stand-in for OkServer's DownloadTask: downloads over java.net into folder/fileName and tells
// the registered listeners on the main thread.
package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadTask {
    private final Request<?, ?> request;
    private final Progress progress = new Progress();
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private String fileName;
    private String folder;

    public DownloadTask(String tag, Request<?, ?> request) {
        this.request = request;
    }

    public DownloadTask fileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public DownloadTask folder(String folder) {
        this.folder = folder;
        return this;
    }

    /**
     * OkServer's save() records the task in its download database. Here it only creates the
     * folder.
     */
    public DownloadTask save() {
        new File(folder).mkdirs();
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        listeners.add(listener);
        return this;
    }

    public void unRegister(DownloadListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        final File file = new File(folder, fileName);
        for (DownloadListener listener : listeners) {
            listener.onStart(progress);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File part = new File(folder, fileName + ".part");
                try {
                    HttpURLConnection connection = request.connect();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    if (!part.renameTo(file)) {
                        throw new IOException("cannot save " + file);
                    }
                    post(file);
                } catch (IOException e) {
                    part.delete();
                    post(null);
                }
            }
        }).start();
    }

    private void post(final File file) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    if (file == null) {
                        listener.onError(progress);
                    } else {
                        // The library calls onProgress repeatedly with figures filled in. Here it
                        // fires once, just before onFinish, with a Progress that carries nothing.
                        listener.onProgress(progress);
                        listener.onFinish(file, progress);
                    }
                }
            }
        });
    }
}
