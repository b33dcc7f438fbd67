package com.torsazo.wear.contacts;

/**
 * One phone number of a contact and its type (ContactsContract Phone.TYPE).
 */
public class PhoneNumberInfo {
    public String number;
    public int type;
}
