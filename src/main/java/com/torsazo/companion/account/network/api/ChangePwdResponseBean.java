package com.torsazo.companion.account.network.api;

/** errorCode 301: the old password is wrong. */
public class ChangePwdResponseBean extends ResponseBean {
}
