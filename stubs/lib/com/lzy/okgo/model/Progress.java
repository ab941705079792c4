// Stand-in for OkGo's Progress: the state of one download.
package com.lzy.okgo.model;

public class Progress {
    public String url;
    public String filePath;
    public long currentSize;
    public long totalSize;
    public Throwable exception;
}
