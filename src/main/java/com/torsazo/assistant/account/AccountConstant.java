package com.torsazo.assistant.account;

import speech.sdk.AccountInfo;

/**
 * The app that uses the account service (its app key and client info), and the account's
 * constants: sexes by ordinal, and the captcha type of each account flow.
 */
public class AccountConstant {
    private static String appKey;
    private static AccountInfo accountInfo;

    /** Stored as its ordinal. */
    public enum Sex {
        MALE, FEMALE
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAccountInfo(AccountInfo info) {
        accountInfo = info;
    }

    public static AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /** The captcha type that the server expects for a flow (the pages' rest type). */
    public static String getCaptchaType(String restType) {
        if ("rest_reset_pwd".equals(restType)) {
            return "reset";
        } else if ("rest_bind_third_party".equals(restType)) {
            return "bind";
        } else if ("update_account".equals(restType)) {
            return "rebind";
        }
        return "register";
    }
}
