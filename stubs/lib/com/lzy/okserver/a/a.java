// Stand-in for OkServer's DownloadListener (called under its short names): a(Progress) start,
// b(Progress) progress, c(Progress) error, a(File, Progress) finish; all on the main thread.
package com.lzy.okserver.a;

import com.lzy.okgo.model.Progress;

import java.io.File;

public abstract class a {
    public a(Object tag) {
    }

    public abstract void a(Progress progress);

    public abstract void b(Progress progress);

    public abstract void c(Progress progress);

    public abstract void a(File file, Progress progress);
}
