/*
 * Serializable holder for one SMS record with id, protocol, type, date, address, phone and body.
 * Each field has a plain getter and setter, and toString prints them.
 */
package com.torsazo.stream.sms;

import java.io.Serializable;

/**
 * No value is checked. A null string is stored as given and shows as "null" in toString.
 */
public class MessageItem implements Serializable {

    private int id;
    private int protocol;
    private int type;
    private int date;
    private String address;
    private String phone;
    private String body;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public int getDate() {
        return date;
    }

    @Override
    public String toString() {
        // The date field is not part of this string.
        return "[" + "id = " + id + ",protocol = " + protocol + ",type = " + type
                + ",address=" + address+ ",phone = " + phone + ",body = " + body + "]";
    }
}
