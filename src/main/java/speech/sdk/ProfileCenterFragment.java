/*
 * Profile screen built on ProfileFragment. It adds a health-information entry and, when
 * RegionUtils.isOversea() is true, an authorization entry, and it supplies the permission and
 * logout hooks the base class calls. Permission checks need both storage and camera; a missing
 * permission starts PermissionActivity with request code 2, and a RESULT_OK for that code opens
 * the picture chooser. After a successful logout it starts the login flow with the intent passed
 * in the arguments and finishes the activity.
 */
package speech.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.torsazo.assistant.account.ui.profile.model.SettingsItem;
import com.torsazo.companion.R;
import com.torsazo.companion.WearableUiUtils;
import com.torsazo.companion.base.perms.PermissionActivity;
import com.torsazo.companion.profile.healthinfomodify.HealthInfoActivity;

public class ProfileCenterFragment extends ProfileFragment {

    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Argument key under which the caller passes the Intent that onLogoutSuccess later uses.
     */
    public static String logoutIntentKey = "logout_intent";
    protected Intent logoutIntent;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // logoutIntent stays null when no arguments were supplied.
        if (getArguments() != null) {
            logoutIntent = getArguments().getParcelable(logoutIntentKey);
        }
    }

    @Override
    protected void initData() {
        super.initData();

        SettingsItem item = new SettingsItem();
        item.onClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                trackProfileClick("health_information");

                Intent intent = new Intent(getActivity(), HealthInfoActivity.class);
                getActivity().startActivity(intent);
            }
        };
        item.title = getString(R.string.Health_information);
        // Inserted at index 2 after super.initData has filled the list, so that list must hold at
        // least two items or add throws IndexOutOfBoundsException.
        mSettingsItemList.add(2, item);

        if(RegionUtils.isOversea()) {
            SettingsItem authItem = new SettingsItem();
            authItem.onClick = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    trackProfileClick("authorization");
                    WearableUiUtils.startAuthActivity(getActivity());
                }
            };
            authItem.title = getString(R.string.data_bind);
            // Index 3 places this entry right after the health item just inserted at 2.
            mSettingsItemList.add(3, authItem);
        }
    }

    @Override
    protected boolean isHasPermission() {
        return PermissionUtils.hasPermissions(getActivity(), REQUIRED_PERMISSIONS);
    }

    @Override
    protected void requestStoragePermission() {
        // Despite the method name, both storage and camera are requested.
        startPermissionActivity();
    }

    private void startPermissionActivity() {
        PermissionActivity.startPermissionForResult(getActivity(),
                2,
                REQUIRED_PERMISSIONS,
                getString(R.string.profile_head_permission_tips),
                getString(R.string.profile_head_permission_tips));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logFormatted("ProfileCenterFragment", "onActivityResult for %d: %d", requestCode, resultCode);

        if (requestCode == 2) {
            // A denied or cancelled permission request does nothing further.
            if (resultCode == Activity.RESULT_OK) {
                showPictureChooser();
            }
        }
    }

    @Override
    public void onLogoutSuccess(String userId) {
        super.onLogoutSuccess(userId);
        // logoutIntent may be null if no arguments carried it.
        WearableUiUtils.startLogin(getActivity(), logoutIntent);
        getActivity().finish();
    }

    /**
     * Records a click on the profile page under the given button name.
     */
    private void trackProfileClick(@NonNull String button) {
        CompanionTracker.getInstance().getBuilderFactory("companion").click()
                .page("profile")
                .button(button)
                .track();
    }
}
