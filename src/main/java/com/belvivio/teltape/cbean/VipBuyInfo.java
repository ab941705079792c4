/*
 * Holds one VIP purchase option: id, title and price, all strings. VipItemAdapter shows the title
 * and passes the price into the str_price format.
 */
package com.belvivio.teltape.cbean;

public class VipBuyInfo {
    private String vipID;
    private String vipTitle;
    private String price;

    public String getVipID() {
        return vipID;
    }

    public void setVipID(String vipID) {
        this.vipID = vipID;
    }

    public String getVipTitle() {
        return vipTitle;
    }

    public void setVipTitle(String vipTitle) {
        this.vipTitle = vipTitle;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
