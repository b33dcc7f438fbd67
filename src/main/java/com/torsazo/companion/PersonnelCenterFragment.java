/*
 * Builds the profile settings list on top of the inherited ProfileFragment and adds app-specific
 * entries: a health information row for all users, plus authorization, home and company address,
 * and version rows when RegionUtils reports an oversea region. Address rows capture the stored
 * values when the list is built, so onSharedPreferenceChanged rebuilds and rebinds the list when
 * either address key changes. Logout hands the intent received in the fragment arguments to the
 * login screen and closes the host activity. The avatar flow first checks storage and camera
 * permissions, requests them through PermissionActivity, and opens the picture chooser only when
 * that request returns RESULT_OK.
 */
package com.torsazo.companion;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.torsazo.assistant.account.ui.profile.model.SettingsItem;
import com.torsazo.companion.account.PoiListActivity;
import com.torsazo.companion.base.perms.PermissionActivity;
import com.torsazo.companion.profile.healthinfomodify.HealthInfoActivity;

import speech.sdk.AccountPrefsStore;
import speech.sdk.CompanionTracker;
import speech.sdk.Logger;
import speech.sdk.PermissionUtils;
import speech.sdk.ProfileFragment;
import speech.sdk.RegionUtils;

/**
 * 个人信息表面 fragment
 */
public class PersonnelCenterFragment extends ProfileFragment {
    private static final String TAG = "ProfileCenterFragment";
    private static final int REQUEST_CODE_MUST_PERM_REQUEST = 2;

    /**
     * Both permissions must be granted together, as isHasPermission passes the whole array to
     * PermissionUtils.hasPermissions.
     */
    private static final String[] MUST_STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Argument key under which callers pass the intent that onActivityCreated stores in
     * mLogoutIntent; with no arguments the field stays null and that null is what reaches
     * startLogin.
     */
    public static String LOGOUT_FLOLLOW_INTENT = "logout_intent";
    protected Intent mLogoutIntent;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            mLogoutIntent = getArguments().getParcelable(LOGOUT_FLOLLOW_INTENT);
        }
    }

    @Override
    public void initData() {
        super.initData();
        // The region row is dropped before the fixed-index inserts below, so indexes 2 and 3 count
        // positions in the list without it.
        mSettingsItemList.remove(mRegionItem);

        SettingsItem healthItem = new SettingsItem();
        healthItem.onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackUserCenterEditBtn("health_information");
                Intent intent = new Intent(getActivity(), HealthInfoActivity.class);
                getActivity().startActivity(intent);
            }
        };
        healthItem.title = getString(R.string.Health_information);
        // Inserting at index 2 requires the inherited list to still hold at least two items after
        // the removal above.
        mSettingsItemList.add(2, healthItem);

        // Authorization goes in at index 3, right after health; home address, company address,
        // version name and version code are appended at the end in that order.
        if (RegionUtils.isOversea()) {
            SettingsItem authItem = new SettingsItem();
            authItem.onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackUserCenterEditBtn("authorization");
                    WearableUiUtils.startAuthActivity(getActivity());
                }
            };
            authItem.title = getString(R.string.data_bind);
            mSettingsItemList.add(3, authItem);

            SettingsItem item = new SettingsItem();
            // Read once while the list is built and captured by the listener, so the row shows a
            // stale value until the list is rebuilt.
            final String homeAddr = AccountPrefsStore.getHomeAddress();
            item.onClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PoiListActivity.class);
                    intent.putExtra("extra_poi_address", homeAddr);
                    startActivity(intent);
                }
            };
            item.title = getString(R.string.home_addr);
            if (!TextUtils.isEmpty(homeAddr)) {
                item.desc = homeAddr;
            }
            mSettingsItemList.add(item);

            item = new SettingsItem();
            final String companyAddr = AccountPrefsStore.getCompanyAddress();
            item.onClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PoiListActivity.class);
                    // The only difference from the home row is this type extra; the home row sends
                    // no type.
                    intent.putExtra("extra_poi_type", 501);
                    intent.putExtra("extra_poi_address", companyAddr);
                    startActivity(intent);
                }
            };
            item.title = getString(R.string.company_addr);
            if (!TextUtils.isEmpty(companyAddr)) {
                item.desc = companyAddr;
            }
            mSettingsItemList.add(item);

            // These defaults keep both version rows when the package lookup fails: an empty name
            // leaves the row without a description, and the code row shows "0".
            String versionName = "";
            int versionCode = 0;
            try {
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // version code stays 0
            }

            item = new SettingsItem();
            item.title = getString(R.string.version_name);
            if (!TextUtils.isEmpty(versionName)) {
                item.desc = versionName;
            }
            mSettingsItemList.add(item);

            item = new SettingsItem();
            item.title = getString(R.string.version_code);
            // Always set, unlike the name row, so even a failed lookup shows a value.
            item.desc = String.valueOf(versionCode);
            mSettingsItemList.add(item);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Only the two address keys trigger a rebuild; any other key is left to the superclass.
        if (key.equals("key_poi_company") || key.equals("key_poi_home")) {
            // Rerunning initData reads the addresses again so row descriptions and listener values
            // match the new preference, and bindContentView then redraws the list.
            initData();
            bindContentView();
        }
    }

    @Override
    public void onLogoutSuccess(String message) {
        super.onLogoutSuccess(message);
        // The login screen must be started before finish(), because the call still needs the live
        // activity from getActivity().
        WearableUiUtils.startLogin(getActivity(), mLogoutIntent);
        getActivity().finish();
    }

    @Override
    public boolean isHasPermission() {
        return PermissionUtils.hasPermissions(getActivity(), MUST_STORAGE_PERMISSIONS);
    }

    @Override
    public void requestStoragePermission() {
        requestStoragePermissions();
    }

    private void requestStoragePermissions() {
        // The request code 2 is what onActivityResult checks before opening the chooser.
        PermissionActivity.startPermissionForResult(getActivity(),
                REQUEST_CODE_MUST_PERM_REQUEST,
                MUST_STORAGE_PERMISSIONS,
                getString(R.string.profile_head_permission_tips),
                getString(R.string.profile_head_permission_tips));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "onActivityResult for %d: %d", requestCode, resultCode);
        // Any other code, or a result other than RESULT_OK, gets only the superclass handling.
        if (requestCode == REQUEST_CODE_MUST_PERM_REQUEST && resultCode == Activity.RESULT_OK) {
            showPictureChooser();
        }
    }

    /**
     * Each call sends one click event for page "profile" with the given button name, for example
     * "health_information" from the health row.
     */
    private void trackUserCenterEditBtn(@NonNull String btnName) {
        CompanionTracker.getInstance()
                .getBuilderFactory("companion")
                .click()
                .page("profile")
                .button(btnName)
                .track();
    }
}
