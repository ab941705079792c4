/*
 * Holds one contact's id, name, phone number and index letter. ContactAdapter groups rows by the
 * letter, uses its first char for section lookups and searches name and number. The id has a
 * setter but no getter here.
 */
package com.belvivio.teltape.cbean;

public class ContactMember {
    private long contactId;
    private String contactName;
    private String phoneNum;
    private String firstLetter;

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }
}
