/*
 * Holds one message-board post: its id, its content and its post time as a preformatted string
 * that MessageAdapter shows unchanged.
 */
package com.belvivio.teltape.cbean;

public class MsgBoardInfo {
    private int recID;
    private String content;
    private String postTime;

    public int getRecID() {
        return recID;
    }

    public void setRecID(int recID) {
        this.recID = recID;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPostTime() {
        return postTime;
    }

    public void setPostTime(String postTime) {
        this.postTime = postTime;
    }
}
