/*
 * Shows the pair-success page, which SettingsFragment puts at index 0 of its setup pager, with
 * back, reset and restore buttons. Back asks the parent to confirm leaving setup. Reset and
 * restore both cut the parent's shared page list down to this page, append their own pages, hand
 * the list back to the adapter and animate one page forward. The pages they add depend on
 * mIsTicwatch, which is computed before the click listeners are attached. Every action casts
 * getParentFragment, so this page must be a child of SettingsFragment.
 */
package com.torsazo.wear.companion.setup.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.wear.common.base.TicwatchModels;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;
import com.torsazo.wear.companion.setup.settings.backup.RestoreBackupFragment;
import com.torsazo.wear.companion.setup.settings.direction.CrownChooseFragment;
import com.torsazo.wear.companion.setup.settings.direction.HandChooseFragment;
import com.torsazo.wear.companion.setup.settings.secret.SecretCreateFragment;
import com.torsazo.wear.companion.setup.settings.sync.SyncReadyFragment;
import com.torsazo.wear.companion.setup.settings.sync.SyncStartFragment;

import java.util.List;

import speech.sdk.AppChecker;
import speech.sdk.AppContext;

public class PairSuccessFragment extends Fragment implements View.OnClickListener{

    /**
     * Picks the pages in both rebuild paths: hand, crown and secret pages when true, sync pages
     * otherwise.
     */
    private boolean mIsTicwatch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pair_success,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String deviceName = CompanionSetting.getDeviceName();
        String wearModel = CompanionSetting.getWearModel();
        // The model name is tested when present; the device name is used only when the model is
        // null or empty.
        mIsTicwatch = TicwatchModels.isTicwatch(TextUtils.isEmpty(wearModel) ? deviceName : wearModel);
        boolean isForeground = AppChecker.isForeground(AppContext.getContext());
        // In the foreground the plain success text is shown; otherwise the device name is put in
        // front of it.
        String titleStr = isForeground ? getString(R.string.pair_success_ok) : deviceName + getString(R.string.pair_success_ok);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(titleStr);

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.reset_btn).setOnClickListener(this);
        view.findViewById(R.id.restore_btn).setOnClickListener(this);
    }


    private void resetWatch(){
        ((ScanQrActivity)getActivity()).setSettingsInfo(null);
        SettingsFragment settingsFragment = (SettingsFragment) getParentFragment();
        CustomViewPager viewPager = settingsFragment.getViewPager();
        // Read before the adapter changes, so the pager can be put back on this index and then
        // moved one page on.
        int currentItem = viewPager.getCurrentItem();

        SettingsFragment.FragmentAdapter pagerAdapter = settingsFragment.getFragmentAdapter();
        List<Fragment> fragmentList = pagerAdapter.getData();
        clearFragmentList(fragmentList);
        // For a Ticwatch the list becomes this page, country, language, hand, crown and secret:
        // six pages in all.
        SelectFragmentUtility.addFragment(fragmentList);
        if(mIsTicwatch) {
            fragmentList.add(new HandChooseFragment());
            fragmentList.add(new CrownChooseFragment());
            fragmentList.add(new SecretCreateFragment());
        }else{
            fragmentList.add(new SyncReadyFragment());
            fragmentList.add(new SyncStartFragment());
        }
        // The list is the adapter's own object, so this mainly triggers notifyDataSetChanged,
        // which recreates every page because the adapter returns POSITION_NONE.
        pagerAdapter.setData(fragmentList);
        viewPager.setCurrentItem(currentItem);
        viewPager.setCurrentItem(currentItem + 1, true);
    }

    private void restoreBackup() {
        SettingsFragment settingsFragment = (SettingsFragment) getParentFragment();
        CustomViewPager viewPager = settingsFragment.getViewPager();
        int currentItem = viewPager.getCurrentItem();
        SettingsFragment.FragmentAdapter pagerAdapter = settingsFragment.getFragmentAdapter();
        List<Fragment> fragmentList = pagerAdapter.getData();
        clearFragmentList(fragmentList);
        // Unlike reset, no country or language pages are added and the activity's settings info is
        // left as is, so a Ticwatch gets three pages in total.
        if(mIsTicwatch) {
            fragmentList.add(new RestoreBackupFragment());
            fragmentList.add(new SecretCreateFragment());
        }else{
            fragmentList.add(new SyncReadyFragment());
            fragmentList.add(new SyncStartFragment());
        }
        pagerAdapter.setData(fragmentList);
        viewPager.setCurrentItem(currentItem);
        viewPager.setCurrentItem(currentItem + 1, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                SettingsFragment settingsFragment = (SettingsFragment) getParentFragment();
                settingsFragment.exitSettings();
                break;
            case R.id.reset_btn:
                resetWatch();
                break;
            case R.id.restore_btn:
                restoreBackup();
                break;
        }
    }

    private void clearFragmentList(List<Fragment> fragmentList){
        int size = fragmentList.size();
        if(size <= 1){
            return;
        }
        // Walks backwards so that a removal never shifts an entry still to be removed; with six
        // entries it removes indexes 5 down to 1 and keeps only index 0.
        for(int i = size -1; i >= 1 ; i--){
            fragmentList.remove(i);
        }
    }
}
