package com.torsazo.companion.account;

import android.os.Bundle;

import com.torsazo.companion.account.home.ChangePwdFragment;

import speech.sdk.BaseActivity;

/** The personal centre's password change: hosts ChangePwdFragment, which has its own back. */
public class ResetPwdCaptchaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ChangePwdFragment()).commit();
        }
    }
}
