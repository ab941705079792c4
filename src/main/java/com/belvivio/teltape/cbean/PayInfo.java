/*
 * Holds the fields of one payment order as plain strings: order id, price, a money token, a
 * private key, partner and seller values, and three wX-prefixed fields for partner, key and id.
 * Nothing here checks or converts them; each getter returns what its setter stored, and price
 * stays text.
 */
package com.belvivio.teltape.cbean;

public class PayInfo {
    private String orderID;
    private String price;
    private String moneyToken;
    private String privateKey;
    private String partner;
    private String seller;
    /**
     * The field names start with a lower-case wX while the accessors use WX; for example,
     * getWXPartner reads wXPartner.
     */
    private String wXPartner;
    private String wXKey;
    private String wXID;

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMoneyToken() {
        return moneyToken;
    }

    public void setMoneyToken(String moneyToken) {
        this.moneyToken = moneyToken;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    public String getSeller() {
        return seller;
    }

    public void setSeller(String seller) {
        this.seller = seller;
    }

    public String getWXPartner() {
        return wXPartner;
    }

    public void setWXPartner(String wXPartner) {
        this.wXPartner = wXPartner;
    }

    public String getWXKey() {
        return wXKey;
    }

    public void setWXKey(String wXKey) {
        this.wXKey = wXKey;
    }

    public String getWXID() {
        return wXID;
    }

    public void setWXID(String wXID) {
        this.wXID = wXID;
    }
}
