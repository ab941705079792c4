/*
 * Holds extra values for the VIP purchase options: an int wXPay flag, an int defaultID and three
 * text fields, des2, des3 and des4. Accessors spell the wX prefix as WX, for example getWXPay.
 */
package com.belvivio.teltape.cbean;

public class VipBuyExtInfo {
    private int wXPay;
    private int defaultID;
    private String des2;
    private String des3;
    private String des4;

    public int getWXPay() {
        return wXPay;
    }

    public void setWXPay(int wXPay) {
        this.wXPay = wXPay;
    }

    public int getDefaultID() {
        return defaultID;
    }

    public void setDefaultID(int defaultID) {
        this.defaultID = defaultID;
    }

    public String getDes2() {
        return des2;
    }

    public void setDes2(String des2) {
        this.des2 = des2;
    }

    public String getDes3() {
        return des3;
    }

    public void setDes3(String des3) {
        this.des3 = des3;
    }

    public String getDes4() {
        return des4;
    }

    public void setDes4(String des4) {
        this.des4 = des4;
    }
}
