/*
 * Shows either a bind screen or an unbind screen for a taxi account inside one container. onCreate
 * reads the saved bind flag from CompanionSetting: when already bound it shows the unbind
 * fragment, otherwise the bind fragment. showFragment first sets the matching title, then creates
 * the mapped fragment class by reflection and swaps it into R.id.container. Because showFragment
 * is public, other code can switch screens later using the same two keys.
 */
package com.torsazo.companion.magic.taxi.uber;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.torsazo.companion.R;
import com.torsazo.companion.setting.CompanionSetting;

import java.util.HashMap;
import java.util.Map;

import speech.sdk.BaseActivity;
import speech.sdk.UberBindFragment;
import speech.sdk.UberUnbindFragment;

public class MagicUberBindActivity extends BaseActivity {

    private Map<String, Class<? extends Fragment>> fragmentClasses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magic_didi_bind);

        // Maps the keys to fragment classes; any other key gets null from the map, so showFragment
        // needs one of these two keys.
        fragmentClasses = new HashMap<>();
        fragmentClasses.put("key_bind", UberBindFragment.class);
        fragmentClasses.put("key_no_bind", UberUnbindFragment.class);

        if (CompanionSetting.getUberBind()) {
            showFragment("key_no_bind");
        } else {
            showFragment("key_bind");
        }
    }

    public void showFragment(String key) {
        updateTitle(key);
        Class<? extends Fragment> clazz = fragmentClasses.get(key);

        Fragment fragment = null;
        try {
            // A new fragment is created on every call, so this needs a public no-argument
            // constructor; either reflection failure is rethrown unchecked.
            fragment = clazz.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        if (fragment == null) {
            return;
        }

        replaceFragment(fragment);
    }

    private void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        // Each switch away from a shown fragment goes on the back stack, so Back returns to the
        // fragment shown before.
        if (fragmentManager.findFragmentById(R.id.container) != null) {
            fragmentTransaction.addToBackStack(null);
        }
        // Committing with state loss allowed lets the switch go through even after the activity
        // state has been saved; such a change may not survive a restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void updateTitle(String key) {
        // Every key other than "key_no_bind" gets the bind title.
        if ("key_no_bind".equals(key)) {
            setTitle(R.string.magic_taxi_uber_unbind_title);
        } else {
            setTitle(R.string.magic_taxi_uber_bind_title);
        }
    }
}
