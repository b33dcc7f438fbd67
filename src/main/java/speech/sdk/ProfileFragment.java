/*
 * Profile settings screen built from an ordered list of SettingsItem rows (nickname, account id,
 * region, password, email), each drawn as a SettingItemView, plus an avatar image and a logout
 * button. Taps on rows and buttons go to ProfilePresenter, and results come back through the
 * ProfileView callbacks, which show toasts and rebuild or refresh the views. An avatar change runs
 * from the chooser to the camera or gallery, then for gallery images through a system crop
 * activity, and finally to decoding and uploading the bitmap. Region changes go through the nested
 * RegionPickerFragment. The fragment registers with AccountPrefsStore once its view exists and
 * unregisters when the view is destroyed.
 */
package speech.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.assistant.account.data.AccountManager;
import com.torsazo.assistant.account.ui.profile.model.SettingsItem;

import com.torsazo.companion.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.bumptech.glide.Glide;

public class ProfileFragment extends BaseFragment implements View.OnClickListener, ProfileView,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "ProfileFragment";
    /**
     * Switching to or from this region name broadcasts a region change and closes the host
     * activity.
     */
    private static final String REGION_TAIWAN = "Taiwan";
    /**
     * Argument key that hands the current region to RegionPickerFragment.
     */
    private static final String USER_REGION = "user_region";
    /**
     * Request codes told apart in onActivityResult: gallery pick, camera capture and crop output.
     */
    private static final int GALLERY_REQUEST_CODE = 100;
    private static final int CAMERA_REQUEST_CODE = 101;
    private static final int CROP_REQUEST_CODE = 102;
    protected ProfilePresenter mProfilePresenter;
    /**
     * Rebuilt by initData. The order of insertion is the order of the rows on screen.
     */
    protected List<SettingsItem> mSettingsItemList = new ArrayList<>();
    /**
     * Kept as its own field so the picker callback can change its desc in place and rebind without
     * rebuilding the whole list.
     */
    protected SettingsItem mRegionItem;
    /**
     * Image handed to the crop activity. It is also the fallback source when the crop output file
     * cannot be decoded.
     */
    private Uri cropUri;
    private LinearLayout mLinearLayout;
    private LayoutInflater mInflater;
    /**
     * One params object is reused for every row: full width, height wrapping the content.
     */
    private ViewGroup.LayoutParams mLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private View mLogoutView;
    private AccountInfo mAccountInfo;
    private ImageView mUserHeadIv;
    private RegionPickerFragment mRegionPickerFragment;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_profile;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter must exist before initData, which can call uploadRegion and whose row
        // actions use it. initData must also run before initView, because updateAvatarInfo reads
        // mAccountInfo.
        mProfilePresenter = new ProfilePresenterImpl(getActivity(), this);
        AccountPrefsStore.register(this);
        initData();
        initView(view);

        // Requests the profile for the stored user id and this device's id. onAccountLoadSuccess
        // has an empty body here, so the displayed rows come from the cached account info.
        mProfilePresenter.loadProfile(AccountPrefsStore.getUserId(), DeviceIdUtil.getDeviceId(getActivity()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // A null or empty stored token finishes the host activity each time the fragment starts.
        if (TextUtils.isEmpty(AccountPrefsStore.getToken())) {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onViewCreated.
        AccountPrefsStore.unregister(this);
        super.onDestroyView();
        // Detaching after the view is gone stops presenter answers from reaching callbacks that
        // touch views which no longer exist.
        if (mProfilePresenter != null) {
            mProfilePresenter.detachView();
        }
    }

    protected void initData() {

        // Clearing first lets onNickNameUpdateSuccess call this again without duplicating rows.
        mSettingsItemList.clear();
        mAccountInfo = AccountPrefsStore.getAccountInfo();
        SettingsItem settingsItem = new SettingsItem();
        // Nickname row: opens an AlertDialogFragment that hosts a NickNameEditView. The value is
        // read when confirm is pressed.
        settingsItem.onClick = (View view) -> {
            trackClick("nickname");
            AlertDialogFragment alertDialog = new AlertDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("alert_dialog_title", getString(R.string.modify_nickname));
            alertDialog.setArguments(bundle);
            NickNameEditView modifyNickname = new NickNameEditView(getActivity());
            alertDialog.setContentView(modifyNickname);
            alertDialog.setConfirmListener(() -> {
                String newNickname = modifyNickname.getNickName();
                // Empty input is dropped without any message, and the dialog still closes because
                // AlertDialogFragment dismisses after the listener runs.
                if (!TextUtils.isEmpty(newNickname)) {
                    mProfilePresenter.updateNickName(newNickname);
                }
            });
            alertDialog.show(ProfileFragment.this.getActivity(), AlertDialogFragment.class.getSimpleName());
        };
        settingsItem.title = getString(R.string.nickname);
        // Shows the nickname from the account info snapshot taken at the top of this method.
        settingsItem.desc = mAccountInfo.nickName;
        mSettingsItemList.add(settingsItem);
        settingsItem = new SettingsItem();
        // Account id row has no onClick, so it is display only.
        settingsItem.title = getString(R.string.torsazo_account_id);
        settingsItem.desc = InputValidator.getAccountId();
        mSettingsItemList.add(settingsItem);
        String region = AccountPrefsStore.getRegion();
        // With no stored region, the default locale's country name in English is used. For
        // example, en_US gives "United States", which is stored and then uploaded.
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getDisplayCountry(Locale.ENGLISH);
            AccountPrefsStore.setRegion(region);
            mProfilePresenter.uploadRegion();
        }
        mRegionItem = new SettingsItem();
        mRegionItem.title = getString(R.string.region);
        mRegionItem.desc = region;
        // Reads desc at click time, so the picker checks the most recently chosen region.
        mRegionItem.onClick = (View view) -> {
            showRegionPickerDialog(mRegionItem.desc); };
        mSettingsItemList.add(mRegionItem);

        settingsItem = new SettingsItem();
        settingsItem.title = getString(R.string.edit_pwd);
        settingsItem.onClick = (View view) -> {
            trackClick("edit_password");
            mProfilePresenter.editPassword();
        };
        mSettingsItemList.add(settingsItem);

        settingsItem = new SettingsItem();
        settingsItem.title = getString(R.string.add_update_email);
        settingsItem.onClick = (View view) -> {
            trackClick("add_email");
            mProfilePresenter.addEmail();
        };
        mSettingsItemList.add(settingsItem);
    }

    @Override
    public void accountExpired() {

    }

    @Override
    public void onAccountLoadSuccess(final AccountInfo accountInfo) {

    }

    private void initView(View view) {
        mUserHeadIv = (ImageView) view.findViewById(R.id.user_head_iv);
        mLogoutView = view.findViewById(R.id.logout_fl);
        mLinearLayout = (LinearLayout) view.findViewById(R.id.setting_content_groups);
        mInflater = LayoutInflater.from(getActivity());
        mLogoutView.setOnClickListener(this);
        mUserHeadIv.setOnClickListener(this);
        // The logout button is hidden whenever AccountManager reports logout as disabled.
        if (AccountManager.getInstance().isLogoutDisabled()) {
            mLogoutView.setVisibility(View.GONE);
        } else {
            mLogoutView.setVisibility(View.VISIBLE);
        }
        updateAvatarInfo();
        bindContentView();
    }

    protected void bindContentView() {
        // Every call discards the old rows and inflates a new SettingItemView for each item, so a
        // rebind shows the current list in full.
        mLinearLayout.removeAllViews();
        SettingItemView settingItemView;
        if (mSettingsItemList.size() > 0) {
            for (int i = 0; i < mSettingsItemList.size(); i++) {
                settingItemView = new SettingItemView(getActivity());
                settingItemView.bind(mSettingsItemList.get(i));
                mLinearLayout.addView(settingItemView, mLayoutParam);
            }
        }
    }

    private void updateAvatarInfo() {
        Logger.log(TAG, "updateAvatarInfo " + mAccountInfo.headUrl);
        // The default image is set first, so an empty headUrl leaves it in place. Otherwise Glide
        // loads the URL with a circle transform, showing the default image until the load
        // finishes.
        mUserHeadIv.setImageResource(R.drawable.head_default);
        if (!TextUtils.isEmpty(mAccountInfo.headUrl)) {
            Glide.with(this).load(mAccountInfo.headUrl).placeholder(R.drawable.head_default).transform(new CircleTransformation(getActivity())).into(mUserHeadIv);
        }
    }

    /**
     * Protected hook that returns true here, so a tap on the avatar always opens the chooser.
     */
    protected boolean isHasPermission() {
        return true;
    }

    protected void requestStoragePermission() {
    }

    protected void showPictureChooser() {
        // Index 0 is the camera and any other index is the gallery. The item order must match the
        // check in onItemClick.
        String[] imageChooserItems = {getString(R.string.change_avatar_camera), getString(R.string.change_avatar_photo)};
        ActionSheetDialog actionSheetDialog = new ActionSheetDialog(getActivity());
        actionSheetDialog.setItems(Arrays.asList(imageChooserItems));
        actionSheetDialog.setOnItemClickListener(new ActionSheetDialog.ActionSheetListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    takePictureByCamera();
                } else {
                    // Gallery pick. The result returns under GALLERY_REQUEST_CODE and then goes on
                    // to cropping.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setDataAndType(
                            MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, GALLERY_REQUEST_CODE);
                }
            }
        });
        actionSheetDialog.show();

    }


    private void takePictureByCamera() {
        // No output URI is given, so the camera returns a small bitmap in the "data" extra, which
        // is uploaded without cropping.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.user_head_iv) { // modify user head
            trackClick("photo");
            if (isHasPermission()) {
                showPictureChooser();
            } else {
                requestStoragePermission();
            }
        } else if (id == R.id.logout_fl) { // logout
            trackClick("exit2");
            AlertDialogFragment alertDialog = new AlertDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("alert_dialog_title", getString(R.string.logout_account));
            alertDialog.setArguments(bundle);
            // Inflated with no parent, because AlertDialogFragment adds it to its own frame with
            // its own layout params.
            View contentView = mInflater.inflate(R.layout.alert_desc_content, null, false);
            alertDialog.setContentView(contentView);
            alertDialog.setConfirmListener(new AlertDialogFragment.OnConfirmListener() {
                @Override
                public void onConfirmClick() {
                    mProfilePresenter.logout();
                    // The loading indicator is hidden again in both onLogoutSuccess and
                    // onLogoutFailure.
                    showLoading(getString(R.string.logout_ing));
                }
            });
            alertDialog.show(getActivity(), AlertDialogFragment.class.getSimpleName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent ends handling for every request code, the crop result included.
        if (data == null) {
            return;
        }
        Logger.log(TAG, "onReceived Activity result = " + requestCode + "resultCode =" + resultCode);
        switch (requestCode) {

            case GALLERY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    // Requests a 300 by 300 crop and keeps the source URI for the crop-result
                    // fallback.
                    cropUri = cropPicture(CROP_REQUEST_CODE, data, 300, 300);
                }
                break;

            case CAMERA_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    // The camera thumbnail is uploaded straight away and never goes through the
                    // crop step.
                    Bitmap pic = (Bitmap) bundle.get("data");
                    doChangeAvatar(pic);
                }
                break;

            case CROP_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Bitmap bitmap = null;
                    // Reads the file the crop activity was told to write. decodeStream yields null
                    // when the data cannot be decoded, and an open failure leaves bitmap null.
                    try (InputStream cropIn = getActivity().getContentResolver().openInputStream(Uri.fromFile(InputValidator.getCropFile(getActivity())))) {
                        bitmap = BitmapFactory.decodeStream(cropIn);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Fallback: decodes the uncropped source image when the crop output is missing
                    // or unreadable.
                    if (bitmap == null && cropUri != null) {
                        try (InputStream sourceIn = getActivity().getContentResolver().openInputStream(cropUri)) {
                            bitmap = BitmapFactory.decodeStream(sourceIn);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // If neither source decodes, nothing is uploaded and no message is shown.
                    if (bitmap != null) {
                        doChangeAvatar(bitmap);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void doChangeAvatar(Bitmap bitmap) {
        if (mProfilePresenter != null) {
            mProfilePresenter.uploadAvatar(bitmap);
        }
    }

    @Override
    public void onLogoutSuccess(String logoutSuccess) {
        Toast.makeText(getActivity(), logoutSuccess, Toast.LENGTH_SHORT).show();
        hideLoading();
    }

    @Override
    public void onLogoutFailure(String logoutFailure) {
        Toast.makeText(getActivity(), logoutFailure, Toast.LENGTH_SHORT).show();
        hideLoading();
    }

    @Override
    public void onAvatarModifySuccess(Bitmap bitmap, String avatarSuccess) {
        Toast.makeText(getActivity(), avatarSuccess, Toast.LENGTH_SHORT).show();
        // Reloads account info from the store so that headUrl reflects the new avatar before the
        // image view is refreshed.
        mAccountInfo = AccountPrefsStore.getAccountInfo();
        updateAvatarInfo();
    }

    @Override
    public void onAvatarModifyFailure(String avatarFailure) {
        Toast.makeText(getActivity(), avatarFailure, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNickNameUpdateSuccess(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        // Rebuilds the rows so the nickname row picks up the updated value from the store.
        initData();
        bindContentView();
    }

    @Override
    public void onNickNameUpdateFailure(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Finds a path the crop activity can open, launches that activity with the given aspect and
     * output size, and returns the URI passed to it, or null when no path was found. On API 23 and
     * above, the image is decoded and inserted into the media store as a new entry. On older
     * versions, ContentUriHelper resolves it to a file path.
     */
    private Uri cropPicture(int requestCode, Intent data, int x, int y) {
        Uri uri = data.getData();

        String path = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "", "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            path = ContentUriHelper.getPath(getActivity(), uri);
        }

        Uri newUri = null;
        if (path != null) {
            // The same version test chooses the conversion: insertImage returns a content URI
            // string, which is parsed, while the older branch yields a file path, which is wrapped
            // with fromFile.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                newUri = Uri.parse(path);
            } else {
                newUri = Uri.fromFile(new File(path));
            }
            File file = InputValidator.getCropFile(getActivity());
            // Without a crop file, no crop is started, yet the URI is still returned and stored.
            if (file != null) {
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(newUri, "image/*");
                intent.putExtra("crop", "true");
                // With x = y = 300, the aspect is 300:300, a square, and the output is 300 by 300
                // pixels.
                intent.putExtra("aspectX", x);
                intent.putExtra("aspectY", y);
                intent.putExtra("outputX", x);
                intent.putExtra("outputY", y);
                intent.putExtra("noFaceDetection", true);
                // The cropped image is written to the "output" file instead of being returned in
                // the intent, and the CROP_REQUEST_CODE branch reads that file.
                intent.putExtra("return-data", false);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                intent.putExtra("output", Uri.fromFile(file));
                startActivityForResult(intent, requestCode);
            }
        }
        return newUri;
    }

    public void onPrivacyPolicySet(final boolean isServerSide) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

    }

    @Override
    public String getPageName() {
        return "profile";
    }

    @Override
    public String getModule() {
        return "login";
    }

    private void showRegionPickerDialog(String checked) {
        // One picker instance is reused across openings. Its arguments and listener are replaced
        // on every call.
        if (mRegionPickerFragment == null) {
            mRegionPickerFragment = new RegionPickerFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString(USER_REGION, checked);
        mRegionPickerFragment.setArguments(bundle);
        mRegionPickerFragment.setRegionCheckedListener((String region) -> {
            // Choosing the region already shown does nothing.
            if (!TextUtils.equals(mRegionItem.desc, region)) {
                String pre = mRegionItem.desc;
                mRegionItem.desc = region;
                AccountPrefsStore.setRegion(region);
                // The row is rebound before the upload, so the screen shows the new region right
                // away.
                bindContentView();
                mProfilePresenter.uploadRegion();
                // For example, changing from "Taiwan" to any other region, or from any region to
                // "Taiwan", broadcasts "action.REGION_CHANGE" and finishes the activity. A change
                // between two other regions only updates and uploads.
                if (TextUtils.equals(REGION_TAIWAN, pre) || TextUtils.equals(REGION_TAIWAN, region)) {
                    LocalBroadcastManager.getInstance(AppContext.get()).sendBroadcast(new
                            Intent("action.REGION_CHANGE"));
                    getActivity().finish();
                }
            }
        });
        mRegionPickerFragment.show(getActivity().getSupportFragmentManager(), RegionPickerFragment.class.getSimpleName());
    }

    /**
     * Full-screen, frameless picker that lists regions in two expanded groups and marks the
     * current one. Tapping a region reports it to the listener and closes the picker.
     */
    public static class RegionPickerFragment extends android.support.v4.app.DialogFragment {
        private String region;
        private ExpandableListView regionList;
        private RegionCheckedListener listener;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_Light_NoActionBar);
            // The current region comes from the arguments and is compared with each child to place
            // the check mark.
            region = getArguments().getString(USER_REGION);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.dialog_region_picker, container, false);
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_black);
            toolbar.setNavigationOnClickListener((View v) -> {
                onNavigationClick(v);
            });

            regionList = (ExpandableListView) view.findViewById(R.id.region_list);
            return view;
        }

        private void onNavigationClick(View v) {
            dismiss();
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Context context = view.getContext();
            String[] groups = new String[]{
                    context.getString(R.string.common),
                    context.getString(R.string.all),
            };
            // Row i of this array holds the children of groups[i], so the two arrays must keep the
            // same length and order.
            String[][] regions = new String[][]{
                    getResources().getStringArray(R.array.common_region),
                    getResources().getStringArray(R.array.all_region),
            };
            regionList.setAdapter(new BaseExpandableListAdapter() {
                @Override
                public int getGroupCount() {
                    return groups.length;
                }

                @Override
                public int getChildrenCount(int i) {
                    return regions[i].length;
                }

                @Override
                public Object getGroup(int i) {
                    return regions[i];
                }

                @Override
                public Object getChild(int i, int i1) {
                    return regions[i][i1];
                }

                @Override
                public long getGroupId(int i) {
                    return i;
                }

                @Override
                public long getChildId(int i, int i1) {
                    return i1;
                }

                @Override
                public boolean hasStableIds() {
                    return false;
                }

                @Override
                public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
                    View groupView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_region_group, viewGroup, false);
                    TextView textView = (TextView) groupView.findViewById(R.id.tv_region_group);
                    textView.setText(groups[i]);
                    return groupView;
                }

                @Override
                public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
                    View childView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_region, viewGroup, false);
                    TextView regionView = (TextView) childView.findViewById(R.id.tv_region);
                    ImageView regionCheckedView = (ImageView) childView.findViewById(R.id.iv_region_checked);
                    String checked = regions[i][i1];
                    regionView.setText(checked);
                    // The check appears only on exact text matches, so a name listed in both
                    // arrays is checked in both groups.
                    if (TextUtils.equals(region, checked)) {
                        regionCheckedView.setVisibility(View.VISIBLE);
                    } else {
                        regionCheckedView.setVisibility(View.GONE);
                    }
                    return childView;
                }

                @Override
                public boolean isChildSelectable(int i, int i1) {
                    return true;
                }
            });
            // Expands every group so all regions are visible from the start.
            for (int i = 0; i < groups.length; i++) {
                regionList.expandGroup(i);
            }
            regionList.setOnChildClickListener((ExpandableListView expandableListView, View view1, int i, int i1, long l) -> {
                onChildClick(regions, expandableListView, view1, i, i1, l);
                // Returning true marks the click as handled.
                return true;
            });
        }

        private boolean onChildClick(String[][] regions, ExpandableListView expandableListView, View view, int i, int i1, long l) {
            if (listener != null) {
                // The listener runs before dismissal. With no listener set, the tap only closes
                // the picker.
                listener.onRegionChecked(regions[i][i1]);
            }
            dismiss();
            return true;
        }

        void setRegionCheckedListener(RegionCheckedListener listener) {
            this.listener = listener;
        }

        interface RegionCheckedListener {
            void onRegionChecked(String region);
        }
    }
}
