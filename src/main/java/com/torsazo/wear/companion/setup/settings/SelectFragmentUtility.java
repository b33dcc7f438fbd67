/*
 * Appends the country page and then the language page to the caller's list, and
 * PairSuccessFragment's reset path places them right after its own page.
 */
package com.torsazo.wear.companion.setup.settings;

import android.support.v4.app.Fragment;

import com.torsazo.wear.companion.setup.settings.regional.ChooseCountryFragment;
import com.torsazo.wear.companion.setup.settings.regional.ChooseLanguageFragment;

import java.util.List;

public class SelectFragmentUtility {

    public static void addFragment(List<Fragment> addList){
        addList.add(new ChooseCountryFragment());
        addList.add(new ChooseLanguageFragment());
    }
}
