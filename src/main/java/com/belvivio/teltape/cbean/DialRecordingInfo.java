/*
 * Holds one recording's id, post time, local and shared names, file name and readiness flag, each
 * as a plain get/set value. RecordingAdapter shows the local name and the post time.
 */
package com.belvivio.teltape.cbean;

public class DialRecordingInfo {
    private int recID;
    private String postTime;
    private String localName;
    private String localShareName;
    private String fileName;
    /**
     * RecordingAdapter treats only 1 as ready; any other value shows the not-ready text.
     */
    private int isOK;

    public int getRecID() {
        return recID;
    }

    public void setRecID(int recID) {
        this.recID = recID;
    }

    public String getPostTime() {
        return postTime;
    }

    public void setPostTime(String postTime) {
        this.postTime = postTime;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getLocalShareName() {
        return localShareName;
    }

    public void setLocalShareName(String localShareName) {
        this.localShareName = localShareName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getIsOK() {
        return isOK;
    }

    public void setIsOK(int isOK) {
        this.isOK = isOK;
    }
}
