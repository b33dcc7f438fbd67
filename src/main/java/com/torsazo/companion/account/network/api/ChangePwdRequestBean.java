/*
 * Builds a user/password request whose JSON body carries oldPwd, newPwd and email, and whose
 * answer responseClass resolves to ChangePwdResponseBean.
 */
package com.torsazo.companion.account.network.api;

/**
 * Both passwords arrive encoded (PasswordHelper.encrypt); the account is named by its email.
 */
public class ChangePwdRequestBean extends RequestBean<ChangePwdResponseBean> {
    private String oldPwd;
    private String newPwd;
    private String email;

    /**
     * The constructor leaves email null; call setEmail before sending, or the body names no
     * account.
     */
    public ChangePwdRequestBean(String oldPwd, String newPwd) {
        this.oldPwd = oldPwd;
        this.newPwd = newPwd;
    }

    @Override
    public String restMethod() {
        return "user/password";
    }

    public String getOldPwd() {
        return oldPwd;
    }

    public String getNewPwd() {
        return newPwd;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
