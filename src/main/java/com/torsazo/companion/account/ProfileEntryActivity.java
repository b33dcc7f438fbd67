/*
 * Shows and edits the signed-in user's profile: avatar, nickname, phone or email, and home and
 * company addresses. It also opens health details, payment binding, password reset and logout.
 * Nickname and address edits are only written into the accountInfo working copy and flagged by
 * infoChanged and poiChanged; they reach the server when the user leaves through the toolbar's up
 * button or the back key, via saveChanges. Avatar changes take a separate path: a camera
 * thumbnail, or a gallery pick followed by a crop, becomes a bitmap that is written to the crop
 * file and uploaded, and the returned URL is saved to the account at once. Logout first runs the
 * account change manager's clean step and then sends the logout request.
 */
package com.torsazo.companion.account;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.account.network.api.FileUploadRequestBean;
import com.torsazo.companion.account.network.api.FileUploadResponseBean;
import com.torsazo.companion.account.network.api.GetAccountInfoRequestBean;
import com.torsazo.companion.account.network.api.LoginResponseBean;
import com.torsazo.companion.account.network.api.LogoutRequestBean;
import com.torsazo.companion.account.network.api.PoiListResponseBean;
import com.torsazo.companion.account.network.api.PoiSyncRequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;
import com.torsazo.companion.account.util.AccountChangeManager;
import com.torsazo.companion.payment.BindPaymentMethodActivity;
import com.torsazo.companion.view.CircularImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import speech.sdk.AccountPrefs;
import speech.sdk.AccountRequests;
import speech.sdk.AccountUtil;
import speech.sdk.ApiCallbacks;
import speech.sdk.AvatarTransformation;
import speech.sdk.BaseActivity;
import speech.sdk.DeviceIdUtil;
import speech.sdk.IoUtils;
import mms.ListSelectDialog;
import mms.LoadingDialog;
import speech.sdk.Logger;
import mms.PaymentUtils;
import mms.StatsTracker;
import mms.WatchSettings;
import speech.sdk.WearableApi;

/**
 * Acts as the click handler for every tappable row in the layout and as a listener on the account
 * preferences, so stored head URL and nickname changes redraw the header.
 */
public class ProfileEntryActivity extends BaseActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {
    private static final int REQUEST_CODE_CAMERA = 101;
    private static final int REQUEST_CODE_PICTURE = 100;
    private static final String TAG = "ProfileEntryActivity";
    private static final int REQUEST_CODE_CROP_PHOTO = 102;

    private CircularImage avatarView;
    private TextView nameView;
    private TextView wenwenIdView;
    private TextView homeView;
    private TextView companyView;
    private AccountPrefs accountStore;
    /**
     * Returned by AccountChangeManager.startClean during logout; cancelPending cancels it and
     * clears it to null.
     */
    private AccountChangeManager.EventSender changeCallback;
    /**
     * The in-flight logout request, kept so that cancelPending can cancel it once a response or
     * error arrives.
     */
    private Request logoutRequest;
    /**
     * Set in onDestroy; showAvatar and loadAvatar check it so Glide is not started for an activity
     * that is already destroyed.
     */
    private boolean destroyed;
    /**
     * URI returned by AccountUtil.startCrop; the crop result falls back to it when the crop file
     * cannot be decoded.
     */
    private Uri cropImageUri;
    /**
     * Unregistered from LocalBroadcastManager in onDestroy, but only when it is non-null.
     */
    BroadcastReceiver accountReceiver;
    /**
     * When true, saveChanges sends accountInfo to the server. Nickname, avatar and address edits
     * all set it.
     */
    private boolean infoChanged;
    /**
     * When true, saveChanges also syncs the stored home and company locations. Only address edits
     * set it, and they set infoChanged as well.
     */
    private boolean poiChanged;
    /**
     * Working copy of the account that the edit handlers change in place. It is loaded from the
     * store in initViews and replaced by the server result in loadAccountInfo.
     */
    private AccountInfo accountInfo;
    /**
     * The two address request codes are also passed to PoiListActivity as "extra_poi_type", so the
     * same number identifies home or company both there and in onActivityResult.
     */
    private static final int REQUEST_CODE_POI_HOME = 500;
    private static final int REQUEST_CODE_POI_COMPANY = 501;

    /**
     * Only logs. Returning false from both methods leaves the event unhandled, so Glide goes on to
     * deliver the drawable or the failure to glideTarget as usual.
     */
    private RequestListener<String, GlideDrawable> glideListener =
            new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                        boolean isFirstResource) {
                    Logger.d(TAG, "Glide onException e = %s, model = %s, isFirstResource = %s",
                            e.toString(), model, isFirstResource);
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model,
                        Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    Logger.d(TAG,
                            "Glide onResourceReady model = %s, isFromMemoryCache = %s, "
                                    + "isFirstResource = %s", model, isFromMemoryCache,
                            isFirstResource);
                    return false;
                }
            };

    /**
     * Shared by showAvatar and loadAvatar; it places the transformed drawable straight into the
     * circular avatar view.
     */
    private SimpleTarget<GlideDrawable> glideTarget =
            new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource,
                        GlideAnimation<? super GlideDrawable> glideAnimation) {
                    avatarView.setImageDrawable(resource);
                }
            };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_entry);
        // The store must be set before initViews, which reads the cached account from it. The
        // listener added here is removed in onDestroy.
        accountStore = AccountPrefs.getInstance(getApplicationContext());
        accountStore.addPreferenceListener(this);
        initViews();
        // Runs after initViews so the views exist before a server response redraws them; until
        // then the cached values stay on screen.
        loadAccountInfo();
    }

    @Override protected void onStart() {
        super.onStart();
        // A missing or empty session id means no one is signed in, so the screen closes each time
        // it becomes visible in that state, for example after a logout.
        if (TextUtils.isEmpty(accountStore.getSessionId())) {
            finish();
        }
    }

    @Override protected void onDestroy() {
        // Pairs with addPreferenceListener in onCreate, so the store no longer calls back into
        // this destroyed activity.
        accountStore.removePreferenceListener(this);
        if (accountReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(accountReceiver);
        }
        // Set before super.onDestroy so any avatar load that starts after this point is skipped.
        destroyed = true;
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch below reads the result intent, so a result without one is ignored whatever
        // its request or result code.
        if (data == null) {
            return;
        }
        Logger.i(TAG, "onReceived Activity result = " + requestCode
                + "resultCode =" + resultCode);
        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
                if (resultCode != RESULT_OK) {
                    return;
                }
                // ACTION_IMAGE_CAPTURE without an output URI returns only a small thumbnail Bitmap
                // under the "data" extra, and that thumbnail is what gets uploaded.
                if (data.getExtras() != null) {
                    uploadAvatar((Bitmap) data.getExtras().get("data"));
                }
                break;
            case REQUEST_CODE_PICTURE:
                if (resultCode != RESULT_OK) {
                    return;
                }
                if (data.getData() != null) {
                    // A gallery pick is not uploaded directly. It is handed to a crop screen with
                    // the arguments 300 and 300, whose result comes back under
                    // REQUEST_CODE_CROP_PHOTO.
                    cropImageUri = AccountUtil.startCrop(this, REQUEST_CODE_CROP_PHOTO, data, 300, 300);
                }
                break;
            case REQUEST_CODE_CROP_PHOTO:
                if (resultCode != RESULT_OK) {
                    return;
                }
                // First tries the crop file on disk, then the URI returned by startCrop. The
                // upload runs only if one of them decodes; if both fail, nothing happens and no
                // message is shown.
                Bitmap bitmap = null;
                try {
                    bitmap = decodeUri(Uri.fromFile(AccountUtil.getCropFile(this)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (bitmap == null && cropImageUri != null) {
                    try {
                        bitmap = decodeUri(cropImageUri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                if (bitmap != null) {
                    uploadAvatar(bitmap);
                }
                break;
            case REQUEST_CODE_POI_HOME:
                if (resultCode == RESULT_OK) {
                    // An empty result, or the same address as the current home, leaves both flags
                    // untouched, so returning unchanged causes no server call on exit.
                    String address = data.getStringExtra("extra_poi_address");
                    Logger.i(TAG, "onReceived poiAddress = " + address);
                    if (!TextUtils.isEmpty(address) && !address.equals(accountInfo.getHome())) {
                        Logger.i(TAG, "begin change");
                        infoChanged = true;
                        poiChanged = true;
                        accountInfo.setHome(address);
                        showHome(accountInfo);
                    }
                }
                break;
            case REQUEST_CODE_POI_COMPANY:
                if (resultCode == RESULT_OK) {
                    String address = data.getStringExtra("extra_poi_address");
                    // Same rule as for home: only a non-empty address that differs from the
                    // current company marks the profile as changed.
                    if (!TextUtils.isEmpty(address) && !address.equals(accountInfo.getCompany())) {
                        infoChanged = true;
                        poiChanged = true;
                        accountInfo.setCompany(address);
                        showCompany(accountInfo);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initViews() {
        // The activity's default toolbar is hidden and the layout's own toolbar is installed as
        // the support action bar in its place.
        hideToolBar();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.personal_center));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // The up arrow saves pending edits before finishing, matching onBackPressed, so both exits
        // send the same requests.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                saveChanges();
                finish();
            }
        });
        avatarView = (CircularImage) findViewById(R.id.user_pic);
        nameView = (TextView) findViewById(R.id.user_name);
        wenwenIdView = (TextView) findViewById(R.id.wenwen_id_tv);
        homeView = (TextView) findViewById(R.id.home_tv);
        companyView = (TextView) findViewById(R.id.company_tv);
        avatarView.setOnClickListener(this);
        nameView.setOnClickListener(this);
        findViewById(R.id.name_edit).setOnClickListener(this);
        findViewById(R.id.profile_home).setOnClickListener(this);
        findViewById(R.id.profile_company).setOnClickListener(this);
        findViewById(R.id.health_info).setOnClickListener(this);
        findViewById(R.id.payment_method).setOnClickListener(this);

        // Shows the cached account straight away; loadAccountInfo may redraw it once the server
        // answers.
        accountInfo = accountStore.getAccountInfo();
        showAccountInfo(accountInfo);
        // The payment row is removed from the layout when payment is unsupported, so its click
        // case never fires.
        if (PaymentUtils.isPaymentUnsupported(this)) {
            findViewById(R.id.payment_method).setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the account with the session id, phone id and watch id. On success it replaces
     * accountInfo, stores it through AccountUtil.login and redraws every field. This new object
     * also replaces the working copy that nickname and address edits write into.
     */
    private void loadAccountInfo() {
        GetAccountInfoRequestBean requestBean = new GetAccountInfoRequestBean();
        requestBean.setSessionId(accountStore.getAccountInfo().getSessionId());
        requestBean.setPhoneId(DeviceIdUtil.getPhoneId(this));
        requestBean.setWatchId(WatchSettings.getWatchId(this));
        AccountRequests.send(this, requestBean, new ApiCallbacks.Callback2() {
            @Override public void onResponse(Object response, boolean isCache) {
                handleResponse((LoginResponseBean) response, isCache);
            }

            public void handleResponse(LoginResponseBean response, boolean isCache) {
                // Responses are handled only when this flag is true; any other call is ignored.
                if (!isCache) {
                    return;
                }
                if (response.isSuccess() && response.getResult() != null) {
                    accountInfo = AccountInfo.parseFrom(response.getResult());
                    AccountUtil.login(ProfileEntryActivity.this, accountInfo);
                    showAccountInfo(accountInfo);
                } else if (response.isExpired()) {
                    AccountUtil.logout(ProfileEntryActivity.this);
                    Toast.makeText(getApplicationContext(),
                            R.string.account_expired,
                            Toast.LENGTH_SHORT).show();
                }
            }

            // Errors are ignored, so the cached values stay on screen.
            @Override public void onError(VolleyError error, boolean isCache) {
            }
        });
    }

    private void showAvatar(AccountInfo account) {
        String avatarUrl = account.getHeadUrl();
        Logger.i(TAG, "updateAvatarInfo " + avatarUrl);
        // An empty URL leaves whatever image the view already shows.
        if (!TextUtils.isEmpty(avatarUrl) && !destroyed) {
            Glide.with(this)
                    .load(avatarUrl)
                    .listener(glideListener)
                    .transform(new BitmapTransformation[] {new AvatarTransformation(this)})
                    .into(glideTarget);
        }
    }

    /**
     * Compressing and writing the file run on AsyncTask's shared background executor. The bitmap
     * is written as JPEG at quality 100 over the crop file, which is then sent as a file upload.
     * If the bitmap is null, the crop file is uploaded as it already is.
     */
    private void uploadAvatar(final Bitmap bitmap) {
        AsyncTask.execute(new Runnable() {
            @Override public void run() {
                try {
                    File file = AccountUtil.getCropFile(ProfileEntryActivity.this);
                    if (bitmap != null) {
                        // If the crop file cannot be opened for writing, the FileNotFoundException
                        // caught below ends the whole upload with no message.
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } finally {
                            IoUtils.closeQuietly(out);
                        }
                    }
                    FileUploadRequestBean fileUploadRequestBean = new FileUploadRequestBean();
                    fileUploadRequestBean.file = file;
                    AccountRequests.send(ProfileEntryActivity.this, fileUploadRequestBean,
                            new ApiCallbacks.Callback2() {
                        @Override public void onResponse(Object response, boolean isCache) {
                            handleResponse((FileUploadResponseBean) response, isCache);
                        }

                        public void handleResponse(FileUploadResponseBean response,
                                boolean isCache) {
                            // Only responses with the flag set are acted on. Success with a result
                            // passes the returned image URL on, and failure shows the server's
                            // error message.
                            if (isCache) {
                                if (response.isSuccess()) {
                                    if (response.getResult() != null) {
                                        saveAvatarUrl(response.getResult().getImageUrl());
                                    }
                                } else {
                                    showError(response.getErrorMsg());
                                }
                            }
                        }

                        @Override public void onError(VolleyError error, boolean isCache) {
                            showError(null);
                        }
                    });
                } catch (FileNotFoundException e) {
                    // ignore
                }
            }
        });
    }

    private void openProfileDetail() {
        Intent intent = new Intent(this, ProfileDetailActivity.class);
        startActivity(intent);
    }

    /**
     * The crop file is deleted first, whether or not a URL came back. A non-empty URL is written
     * to both the working copy and a fresh copy read from the store, and the store copy is sent.
     * Because infoChanged is set, leaving the screen sends accountInfo again with the new URL.
     */
    private void saveAvatarUrl(final String url) {
        AccountUtil.getCropFile(this).delete();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Logger.i(TAG, "onAvatarChangedSuccess");
        infoChanged = true;
        accountInfo.setHeadUrl(url);
        AccountInfo account = accountStore.getAccountInfo();
        account.setHeadUrl(url);
        AccountRequests.send(this, account, new ApiCallbacks.Callback2() {
            @Override public void onResponse(Object response, boolean isCache) {
                handleResponse((ResponseBean) response, isCache);
            }

            public void handleResponse(ResponseBean response, boolean isCache) {
                if (response.isSuccess()) {
                    Logger.i(TAG, "response.isSuccess");
                    // The stored head URL changes only after the server accepts it. Unlike the
                    // other callbacks, this one acts whatever the flag says.
                    accountStore.setHeadUrl(url);
                } else {
                    showError(response.getErrorMsg());
                }
            }

            @Override public void onError(VolleyError error, boolean isCache) {
                showError(null);
            }
        });
    }

    /**
     * runOnUiThread lets callers on any thread use this. A null or empty message falls back to the
     * generic avatar-change failure text.
     */
    private void showError(final String message) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                Toast.makeText(getBaseContext(), TextUtils.isEmpty(message)
                                ? getString(R.string.change_avatar_fail) : message, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * Throws FileNotFoundException when the URI cannot be opened, and returns null when the stream
     * is not a decodable image. The stream is closed in every case.
     */
    private Bitmap decodeUri(Uri uri) throws FileNotFoundException {
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    private void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * Item 0 opens the camera. Any other index opens the gallery picker, whose result arrives
     * under REQUEST_CODE_PICTURE.
     */
    private void showAvatarChooser() {
        String[] stringArray = new String[] {
                getString(R.string.change_avatar_camera),
                getString(R.string.change_avatar_photo),
        };
        ListSelectDialog dialog = new ListSelectDialog(this);
        dialog.setItems(Arrays.asList(stringArray));
        dialog.setOnItemClickListener(new ListSelectDialog.OnItemClickListener() {
            @Override public void onItemClickListener(int index) {
                if (index == 0) {
                    startCamera();
                } else {
                    AccountUtil.pickImage(ProfileEntryActivity.this, REQUEST_CODE_PICTURE);
                }
            }
        });
        dialog.show();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_entry_menu, menu);
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Password reset needs a phone number or email, so the menu item is hidden when both are
        // empty in the stored account.
        if (TextUtils.isEmpty(AccountPrefs.getInstance(this).getPhoneNumber()) && TextUtils
                .isEmpty(AccountPrefs.getInstance(this).getEmail())) {
            MenuItem resetItem = menu.findItem(R.id.reset_password);
            resetItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The logout event is recorded when the confirmation dialog is shown, not when the user
        // confirms. Only onSubmit calls logout.
        if (item.getItemId() == R.id.logout_menu) {
            final LoadingDialog loadingDialog = new LoadingDialog(this);
            loadingDialog.setTitleAndContent(R.string.logout_account,
                    R.string.logout_account_dialog_content);
            loadingDialog.setButtonTexts(getString(R.string.logout_account_dialog_cancel),
                    getString(R.string.logout_account_dialog_confirm));
            loadingDialog.setCallback(new LoadingDialog.Callback() {
                @Override public void onCancel() {
                    loadingDialog.dismiss();
                }

                @Override public void onSubmit() {
                    loadingDialog.dismiss();
                    logout();
                }
            });
            loadingDialog.show();
            StatsTracker.getInstance().onEvent("logout");
        } else if (item.getItemId() == R.id.reset_password) {
            startActivity(new Intent(this, ResetPwdCaptchaActivity.class));
            StatsTracker.getInstance().onEvent("change_password");
        } else {
            // Items other than logout and reset password go to the superclass, which handles the
            // up arrow.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_pic:
                showAvatarChooser();
                break;
            case R.id.user_name:
                // fall-through
            case R.id.name_edit:
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this, R.style.AlertDialogCustom);
                builder.setTitle(getResources().getString(R.string.input_username));
                final EditText input = new EditText(this);
                input.setText(nameView.getText());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setTextColor(getResources().getColor(R.color.black_text_color));
                // The input is capped at 32 characters, and NameInputFilter rejects any inserted
                // text that contains surrogates or other symbols.
                InputFilter[] filters = new InputFilter[] {
                        new InputFilter.LengthFilter(32), new NameInputFilter()
                };
                input.setFilters(filters);
                android.graphics.drawable.Drawable backgroundDrawable =
                        getResources().getDrawable(R.drawable.edit_text_background);
                input.setBackground(backgroundDrawable);
                builder.setView(input);
                final InputMethodManager inputMethodManager = (InputMethodManager) input
                        .getContext().getSystemService(INPUT_METHOD_SERVICE);
                builder.setPositiveButton(
                        getResources().getString(R.string.sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int whichButton) {
                                // Compared with the nickname in accountInfo, not with the
                                // displayed text. A differing value, even an empty one, updates
                                // the label and the working copy only; the server is contacted in
                                // saveChanges.
                                if (!input.getText().toString()
                                        .equals(accountInfo.getNickName())) {
                                    nameView.setText(input.getText().toString());
                                    infoChanged = true;
                                    accountInfo.setNickName(input.getText().toString());
                                }
                                inputMethodManager.hideSoftInputFromWindow(
                                        input.getWindowToken(), 0);
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(
                        getResources().getString(R.string.dialog_del_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                inputMethodManager.hideSoftInputFromWindow(
                                        input.getWindowToken(), 0);
                                dialog.cancel();
                            }
                        });
                final AlertDialog dialog = builder.create();
                // Dialog buttons exist only once the dialog is shown, so their colours are set
                // here. The keyboard is then requested and the cursor moved to the end of the
                // prefilled name.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(getResources().getColor(R.color.black_text_color));
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(getResources().getColor(R.color.black_text_color));
                        InputMethodManager imm = (InputMethodManager) dialog.getContext()
                                .getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                        input.setSelection(input.getText().length());
                    }
                });
                dialog.show();
                break;
            case R.id.health_info:
                openProfileDetail();
                StatsTracker.getInstance().onEvent("profile_health_entry");
                break;
            case R.id.payment_method:
                startActivity(new Intent(this, BindPaymentMethodActivity.class));
                StatsTracker.getInstance().onEvent("profile_payment_method");
                break;
            case R.id.profile_home:
                // The current address is passed along, and the chosen one returns under the same
                // request code.
                openPoiList(REQUEST_CODE_POI_HOME, accountInfo.getHome());
                StatsTracker.getInstance().onEvent("profile_home_address_entry");
                break;
            case R.id.profile_company:
                openPoiList(REQUEST_CODE_POI_COMPANY, accountInfo.getCompany());
                StatsTracker.getInstance().onEvent("profile_company_address_entry");
                break;
            default:
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two keys matter; changes to any other preference are ignored.
        if ("key_head_url".equals(key)) {
            loadAvatar(accountStore.getHeadUrl());
        } else if ("key_nick_name".equals(key)) {
            refreshNickName();
        }
    }

    /**
     * The progress dialog is indeterminate and can be cancelled. The logout request is sent only
     * after the clean step reports that it has finished, and it is kept in logoutRequest.
     */
    private void logout() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null,
                getResources().getString(R.string.account_logouting), true, true);
        changeCallback = AccountChangeManager.getInstance().startClean(
                new AccountChangeManager.CleanFinishedCallback() {
            @Override public void onCleanFinished() {
                logoutRequest = requestLogout(progressDialog);
            }
        });
    }

    /**
     * On success the account is cleared by one of two routes depending on the flag. Watch account
     * data is then cleared, data sync is reset and disabled, and the current account is set to an
     * empty string. Success, failure and error all end by cancelling pending work and closing the
     * progress dialog.
     */
    private Request requestLogout(final ProgressDialog progressDialog) {
        LogoutRequestBean logoutRequestBean = new LogoutRequestBean();
        logoutRequestBean.setSessionId(accountStore.getSessionId());
        return AccountRequests.send(this, logoutRequestBean, new ApiCallbacks.Callback2() {
            @Override public void onResponse(Object response, boolean isCache) {
                handleResponse((ResponseBean) response, isCache);
            }

            public void handleResponse(ResponseBean response, boolean isCache) {
                if (response.isSuccess()) {
                    if (isCache) {
                        AccountUtil.logout(ProfileEntryActivity.this);
                    } else {
                        accountStore.clearAccountInfo();
                    }
                    WatchSettings.clearAccountData(ProfileEntryActivity.this);
                    WearableApi.DATA_API.reset(TorsazoClient.getInstance());
                    WearableApi.DATA_API.setDataSyncEnabled(TorsazoClient.getInstance(), false);
                    WatchSettings.setCurrentAccount("");
                    WatchSettings.saveCurrentAccount(ProfileEntryActivity.this, "");
                }
                cancelPending();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override public void onError(VolleyError error, boolean isCache) {
                Toast.makeText(ProfileEntryActivity.this, error.getMessage(), Toast.LENGTH_SHORT)
                        .show();
                cancelPending();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Both references are set to null after cancelling, so a second call does nothing.
     */
    private void cancelPending() {
        if (changeCallback != null) {
            changeCallback.cancel();
            changeCallback = null;
        }
        if (logoutRequest != null) {
            logoutRequest.cancel();
            logoutRequest = null;
        }
    }

    private void refreshNickName() {
        // Reads the stored account rather than accountInfo, so the label shows what was last saved
        // to the store.
        AccountInfo account = accountStore.getAccountInfo();
        nameView.setText(AccountUtil.getDisplayName(account));
    }

    private void loadAvatar(final String avatarUrl) {
        Logger.i(TAG, "updateAvatar " + avatarUrl);
        // Same load as showAvatar, but takes the URL that the preference listener reads from the
        // store.
        if (!TextUtils.isEmpty(avatarUrl) && !destroyed) {
            Glide.with(this)
                    .load(avatarUrl)
                    .listener(glideListener)
                    .transform(new BitmapTransformation[] {new AvatarTransformation(this)})
                    .into(glideTarget);
        }
    }

    /**
     * The request code doubles as the "extra_poi_type" value, and the current address goes in
     * "extra_poi_address"; the result is handled in onActivityResult.
     */
    private void openPoiList(int requestCode, String address) {
        Intent searchPoi = new Intent(ProfileEntryActivity.this, PoiListActivity.class);
        searchPoi.putExtra("extra_poi_type", requestCode);
        searchPoi.putExtra("extra_poi_address", address);
        startActivityForResult(searchPoi, requestCode);
    }

    private void showAccountInfo(AccountInfo info) {
        showAvatar(info);
        showNickName(info);
        showPhoneOrEmail(info);
        showHome(info);
        showCompany(info);
    }

    private void showPhoneOrEmail(AccountInfo account) {
        // The phone number takes precedence over the email. If both are empty, the label keeps its
        // previous text.
        if (!TextUtils.isEmpty(account.getPhoneNumber())) {
            wenwenIdView.setText(account.getPhoneNumber());
        } else if (!TextUtils.isEmpty(account.getEmail())) {
            wenwenIdView.setText(account.getEmail());
        }
    }

    private void showNickName(AccountInfo account) {
        String nickName = AccountUtil.getDisplayName(account);
        nameView.setText(nickName);
    }

    private void showHome(AccountInfo info) {
        String home = info.getHome();
        Logger.i(TAG, "begin change home = " + home);
        // An empty value leaves the label unchanged rather than clearing it; showCompany follows
        // the same rule.
        if (!TextUtils.isEmpty(home)) {
            homeView.setText(home);
        }
    }

    private void showCompany(AccountInfo info) {
        String company = info.getCompany();
        if (!TextUtils.isEmpty(company)) {
            companyView.setText(company);
        }
    }

    /** Rejects input containing surrogate characters or other symbols. */
    class NameInputFilter implements InputFilter {
        private NameInputFilter() {
        }

        @Override
        public CharSequence filter(CharSequence s, int start, int end,
                               Spanned dest, int dstart, int dend) {
            // Returning "" drops the whole inserted range, and null accepts it. For example, an
            // emoji arrives as a UTF-16 surrogate pair, so its first char has type SURROGATE and
            // nothing is inserted.
            for (int i = start; i < end; i++) {
                int type = Character.getType(s.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    }

    /**
     * Both requests are fire-and-forget, and the screen closes without waiting for them. An
     * address change sets both flags, so it sends both the account update and the location sync.
     */
    private void saveChanges() {
        if (infoChanged) {
            updateAccountInfo();
        }
        if (poiChanged) {
            syncLocations();
        }
    }

    /**
     * Saves before the default back handling finishes the activity.
     */
    @Override public void onBackPressed() {
        saveChanges();
        super.onBackPressed();
    }

    /**
     * Builds the list from the home and company Location objects held in the store, not from the
     * address strings in accountInfo. A null location is left out, so the list holds zero, one or
     * two entries. The server's answer and any error are ignored.
     */
    private void syncLocations() {
        PoiSyncRequestBean poiSyncRequestBean = new PoiSyncRequestBean();
        List<PoiListResponseBean.Location> locationList = new ArrayList<>();
        PoiListResponseBean.Location home =
                accountStore.getHomeLocation();
        if (home != null) {
            locationList.add(home);
        }
        PoiListResponseBean.Location company =
                accountStore.getCompanyLocation();
        if (company != null) {
            locationList.add(company);
        }
        poiSyncRequestBean.setLocations(locationList);
        AccountRequests.send(this, poiSyncRequestBean, new ApiCallbacks.Callback2() {
            @Override public void onResponse(Object response, boolean isCache) {
                handleResponse((ResponseBean) response, isCache);
            }

            public void handleResponse(ResponseBean response, boolean isCache) {
            }

            @Override public void onError(VolleyError error, boolean isCache) {
            }
        });
    }

    /**
     * Sends the whole working copy. A successful response stores it locally through
     * AccountUtil.login whatever the flag says, and errors are ignored.
     */
    private void updateAccountInfo() {
        AccountRequests.send(this, accountInfo, new ApiCallbacks.Callback2() {
            @Override public void onResponse(Object response, boolean isCache) {
                handleResponse((ResponseBean) response, isCache);
            }

            public void handleResponse(ResponseBean response, boolean isCache) {
                if (response.isSuccess()) {
                    AccountUtil.login(ProfileEntryActivity.this, accountInfo);
                }
            }

            @Override public void onError(VolleyError error, boolean isCache) {
            }
        });
    }
}
