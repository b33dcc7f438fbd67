package com.torsazo.companion.magic.taxi.didi;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torsazo.companion.R;
import com.torsazo.companion.setting.CompanionSetting;

import speech.sdk.BaseActivity;
import speech.sdk.DidiBindFragment;
import speech.sdk.DidiBindSuccessFragment;
import speech.sdk.DidiUnbindFragment;

/**
 * DiDi binding, as MagicUberBindActivity does Uber's: the bind form when no phone is stored as
 * bound, the unbind screen when one is; after a bind the fragment switches to the success screen.
 */
public class MagicDidiBindActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magic_didi_bind);
        switchFragment(android.text.TextUtils.isEmpty(CompanionSetting.getDidiPhone()) ? "key_bind" : "key_no_bind");
    }

    /** Shows the screen of key: key_bind, key_bind_success or key_no_bind. */
    public void switchFragment(String key) {
        Fragment fragment;
        if ("key_no_bind".equals(key)) {
            setTitle(R.string.magic_taxi_didi_unbind_title);
            fragment = new DidiUnbindFragment();
        } else if ("key_bind_success".equals(key)) {
            setTitle(R.string.magic_taxi_didi_bind_title);
            fragment = new DidiBindSuccessFragment();
        } else {
            setTitle(R.string.magic_taxi_didi_bind_title);
            fragment = new DidiBindFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }
}
