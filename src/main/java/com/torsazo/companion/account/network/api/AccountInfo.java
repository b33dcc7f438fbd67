/*
 * Holds a profile as plain fields that fastjson reads and writes through the getters and setters.
 * parseFrom turns a JSONObject, such as the result inside LoginResponseBean, into an instance.
 * Because RequestBean.body serializes the bean itself, the same fields become the JSON body of a
 * user/update request. Fields missing from the JSON stay null, or 0 for sex.
 */
package com.torsazo.companion.account.network.api;

import com.alibaba.fastjson.JSONObject;

/**
 * The account's profile. Sent as it is to update the account on the server (user/update); the
 * server answers it inside LoginResponseBean.
 */
public class AccountInfo extends RequestBean<ResponseBean> {
    private String phoneNumber;
    private String email;
    private String sessionId;
    private String wwid;
    private String career;
    private String home;
    private String headUrl;
    private String birthday;
    private String accountId;
    private String company;
    /**
     * sex is a primitive, so an unset value is 0 and still goes into the body as a number, while
     * unset strings stay null.
     */
    private int sex;
    private String nickName;
    /**
     * Weight and height are kept as strings, passed through exactly as the JSON holds them, with
     * no unit or parsing here.
     */
    private String weight;
    private String height;
    private String referralCode;

    /**
     * toJavaObject maps JSON keys onto the bean's properties by name. A null result throws a
     * NullPointerException here, before any mapping.
     */
    public static AccountInfo parseFrom(JSONObject result) {
        return result.toJavaObject(AccountInfo.class);
    }

    @Override
    public String restMethod() {
        // Appended to BASE_URL by url(); since T is ResponseBean, responseClass resolves the
        // answer to a plain ResponseBean.
        return "user/update";
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getWwid() {
        return wwid;
    }

    public void setWwid(String wwid) {
        this.wwid = wwid;
    }

    public String getCareer() {
        return career;
    }

    public void setCareer(String career) {
        this.career = career;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }
}
