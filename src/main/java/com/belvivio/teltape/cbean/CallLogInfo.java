/*
 * Holds one call log entry: a number, and a time that CallLogAdapter reads as epoch milliseconds.
 */
package com.belvivio.teltape.cbean;

public class CallLogInfo {
    private String number;
    private long date;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
