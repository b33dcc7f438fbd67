package com.torsazo.companion.magic;

import android.support.v4.app.Fragment;

import com.torsazo.companion.R;

import speech.sdk.SingleFragmentActivity;
import speech.sdk.TaxiFragment;

/**
 * The taxi entry of the home screen: the taxi settings (home and company addresses, the Didi and
 * Uber bindings) of TaxiFragment.
 */
public class MagicActivity extends SingleFragmentActivity {
    @Override
    public Fragment createFragment() {
        return new TaxiFragment();
    }

    @Override
    public int getTitleRes() {
        return R.string.magic_taxi;
    }
}
