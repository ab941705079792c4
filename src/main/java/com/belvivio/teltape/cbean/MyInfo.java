/*
 * Holds the user's phone number and an int named timesNow, both as plain get/set values.
 */
package com.belvivio.teltape.cbean;

public class MyInfo {
    private String phone;
    private int timesNow;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getTimesNow() {
        return timesNow;
    }

    public void setTimesNow(int timesNow) {
        this.timesNow = timesNow;
    }
}
