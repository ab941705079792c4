// Stand-in for OkServer's DownloadTask (called under its short names): b(name) file name,
// a(folder) folder, a() save, a(listener) register, b(listener) unregister, c() start. It
// downloads over java.net into folder/name and tells the listeners on the main thread.
package com.lzy.okserver.a;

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

public class b {
    private final Request<?, ?> request;
    private final Progress progress = new Progress();
    private final List<a> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private String fileName;
    private String folder;

    public b(String tag, Request<?, ?> request) {
        this.request = request;
    }

    public b b(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public b a(String folder) {
        this.folder = folder;
        return this;
    }

    public b a() {
        new File(folder).mkdirs();
        return this;
    }

    public b a(a listener) {
        listeners.add(listener);
        return this;
    }

    public void b(a listener) {
        listeners.remove(listener);
    }

    public void c() {
        final File file = new File(folder, fileName);
        for (a listener : listeners) {
            listener.a(progress);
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
                for (a listener : listeners) {
                    if (file == null) {
                        listener.c(progress);
                    } else {
                        listener.b(progress);
                        listener.a(file, progress);
                    }
                }
            }
        });
    }
}
