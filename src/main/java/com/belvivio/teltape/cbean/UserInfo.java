/*
 * Holds a user's numeric id and phone number as plain get/set values, with no checks.
 */
package com.belvivio.teltape.cbean;

public class UserInfo {
    private int userID;
    private String phone;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
