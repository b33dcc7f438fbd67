/*
 * Handles camera-scanned QR codes for watch pairing. It also hosts logout, pairing-help and
 * manual-pairing buttons. A decoded string either starts the setup screen, or is parsed into a
 * PairQrInfo and checked against this app's edition and release channel. If the checks pass, it
 * starts a Bluetooth bond through BluetoothPairManager; otherwise a download or warning dialog is
 * shown. Pair results come back through the PairListener callbacks and are re-posted to
 * PairHandler, which updates the dialogs and, on success, asks ScanQrActivity to show the settings
 * screen. Every dialog that turns scanning off through setCanScan(false) turns it back on from its
 * dismissal path, so the camera stays idle while a decision is pending.
 */
package com.torsazo.wear.companion.setup.qr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torsazo.assistant.account.data.AccountManager;
import com.torsazo.companion.R;
import com.torsazo.companion.StartEntry;
import com.torsazo.companion.TicwearUiUtils;
import com.torsazo.companion.account.network.api.LogoutRequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.wear.companion.setup.BluetoothPairManager;
import com.torsazo.wear.companion.setup.SetupActivity;
import com.torsazo.wear.companion.setup.qr.view.QRCodeReaderView;
import com.torsazo.wear.util.WatchInfoUtils;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Set;

import speech.sdk.AccountPrefs;
import speech.sdk.AccountRequests;
import speech.sdk.ApiCallbacks;
import speech.sdk.AccountUtil;
import speech.sdk.ConfirmDialog;
import speech.sdk.Logger2;
import speech.sdk.AppChecker;
import speech.sdk.BluetoothUtils;
import speech.sdk.QrImageUtils;

public class ViewFinderFragment extends Fragment  implements View.OnClickListener,
        BluetoothPairManager.PairListener, QRCodeReaderView.OnQRCodeReadListener {
    private static final String TAG = "ViewFinderFragment";
    /**
     * A scanned string starting with this prefix skips parsing and opens the new-device setup
     * flow.
     */
    private static final String TICWATCH_ONE_URL = "http://qr.example/api/qrdownload/kehuduan";
    private static final String CHINA_DOWNLOAD_URL ="http://qr.example/api/qrdownload/mecury_companion";
    private static final String GOOGLE_PLAY_DOWNLOAD_URL = "https://play.google.com/store/apps/details?id=com.torsazo.companion.global";
    /**
     * Message codes for PairHandler; the listener callbacks forward one of these with the
     * BluetoothDevice as the message object.
     */
    private static final int MSG_PAIR_SUCCESS = 1;
    private static final int MSG_PAIR_FAIL = 2;
    private static final int MSG_PAIR_TIMEOUT = 3;

    private QRCodeReaderView mDecoderView;
    private Button mLogoutBtn;
    private AccountPrefs mAccountSettings;
    private AccountManager.CleanTask mLogoutEventSender;
    private ConfirmDialog mPairingDialog;
    private ConfirmDialog mPairingFailDialog;
    private BluetoothPairManager mBluetoothPairManager;
    private PairHandler mPairHandler;
    /**
     * Old-edition warning dialog; it is cleared back to null by its dismiss callback, so a later
     * scan can build a fresh one.
     */
    private OverSeaOldversionDialog mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_finder, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    /**
     * Releases the pair manager before the view goes, so no pairing callback refers to a dead
     * view. It also dismisses the old-edition dialog only while it is still attached to a fragment
     * manager.
     */
    @Override
    public void onDestroyView() {
        if (mBluetoothPairManager != null) {
            mBluetoothPairManager.release();
            mBluetoothPairManager = null;
        }
        if (mDialog != null) {
            if (mDialog.isAdded()) {
                mDialog.dissMissDialog();
            }
        }

        super.onDestroyView();
    }

    /**
     * Wires the decoder and the three buttons, then creates the pair manager and handler. The host
     * activity must be a ScanQrActivity, because of the cast. Because this runs from onViewCreated
     * on the main thread, PairHandler is bound to the main looper.
     */
    private void initView(@NonNull View view) {
        mDecoderView = (QRCodeReaderView) view.findViewById(R.id.qrdecoderview);
        mDecoderView.setOnQRCodeReadListener(this);
        mLogoutBtn = (Button) view.findViewById(R.id.log_out_btn);
        mLogoutBtn.setOnClickListener(this);
        view.findViewById(R.id.pair_btn).setOnClickListener(this);
        view.findViewById(R.id.faq_btn).setOnClickListener(this);

        mAccountSettings = AccountPrefs.getInstance(getActivity());
        // The host activity decides whether logout is offered; when it is not, the button is
        // removed from the layout entirely.
        if (!((ScanQrActivity) getActivity()).canLogout()) {
            mLogoutBtn.setVisibility(View.GONE);
        }
        mBluetoothPairManager = new BluetoothPairManager(getActivity(), this);
        mPairHandler = new PairHandler(this);
    }

    /**
     * Re-enables scanning each time the screen returns, for example after the setup activity
     * started by pairNewDevice has closed.
     */
    @Override
    public void onResume() {
        super.onResume();
        mDecoderView.setCanScan(true);
    }

    // launch setupActivity to pair new device
    public void pairNewDevice() {
        Logger2.debug(TAG, "pairNewDevice");
        Intent intent = new Intent(getActivity(), SetupActivity.class);
        intent.putExtra("pair_new_device", true);
        // The result comes back to the activity, not to this fragment, because the activity's
        // startActivityForResult is used with request code 99.
        getActivity().startActivityForResult(intent, 99);
    }

    /**
     * Silently ignores info without a name, or whose address fails the platform's Bluetooth
     * address format check. Valid info stops scanning and shows the pairing dialog before
     * contacting the device.
     */
    public void pairDeviceWithAddress(PairQrInfo info) {
        Logger2.info(TAG, "pairDeviceWithAddress %s", info.deviceAddress);
        if (TextUtils.isEmpty(info.deviceName) || TextUtils.isEmpty(info.deviceAddress)
                || !BluetoothAdapter.checkBluetoothAddress(info.deviceAddress)) {
            return;
        }
        mDecoderView.setCanScan(false);
        showPairingDialog();
        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(info.deviceAddress);
        // A device that is already bonded, and not one BluetoothUtils marks as special, is not
        // paired again: the dialog is closed, scanning resumes and a toast explains why. Otherwise
        // the outcome arrives later through onSuccess, onFail or onTimeout.
        if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED && !BluetoothUtils.isSpecialDevice(btDevice)) {
            cancelPairingDialog();
            mDecoderView.setCanScan(true);
            Toast.makeText(getActivity(), R.string.bluetooth_already_paired, Toast.LENGTH_LONG).show();
        } else {
            mBluetoothPairManager.pairWithDevice(btDevice);
        }
    }

    @Override
    public void onQRCodeRead(String s, byte[] data, Camera.Parameters parameters) {
        if (s.startsWith(TICWATCH_ONE_URL)) {
            mDecoderView.setCanScan(false);
            pairNewDevice();
        } else {
            PairQrInfo info = resolveQrResult(s);
            if ((info == null) || ((info != null) && checkIfVersionTypeMatches(s, info))) {
                if ((info != null) && !TextUtils.isEmpty(info.deviceAddress)) {
                    // Order of the edition checks matters. In the domestic app, a global watch
                    // with no versionName matches both the old-version and the domestic mismatch
                    // rules, and the old-version dialog wins because it is tested first.
                    if (isThrowOldVersionMisMatch(info)) {
                        startDownloadOld();
                    } else if (isThrowOverseaMisMatch(info)) {
                        showPairFailedDialog(R.string.tips_pair_failed_china_msg, CHINA_DOWNLOAD_URL);
                    } else if (isThrowChinaMisMatch(info)) {
                        showPairFailedDialog(R.string.tips_pair_failed_oversea_msg, GOOGLE_PLAY_DOWNLOAD_URL);
                    } else {
                        pairDeviceWithAddress(info);
                        // The camera frame that held the code is turned into a background picture
                        // in parallel with pairing; an empty frame is skipped.
                        if (data != null && data.length > 0) {
                            BgTask bgTask = new BgTask(data, parameters);
                            bgTask.execute();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void QRCodeNotFoundOnCamImage() {

    }

    /**
     * Stops scanning and shows the old-edition dialog unless a usable one is already shown. A new
     * dialog is built when none exists, or the existing one is not added, is detached or is not
     * resumed. Its dismiss callback re-enables scanning only while this fragment is still added.
     */
    private void startDownloadOld() {
        mDecoderView.setCanScan(false);
        Logger2.verbose(TAG, "set scan false");
        if ((mDialog == null)
                || (mDialog != null && !mDialog.isAdded() || mDialog.isDetached() || !mDialog.isResumed())) {
            mDialog = new OverSeaOldversionDialog();
            mDialog.setTargetFragment(this, 0);
            mDialog.setCallabck(new OverSeaOldversionDialog.OnDissMissCallback() {
                @Override
                public void onDisMiss() {
                    if (ViewFinderFragment.this.isAdded()) {
                        mDecoderView.setCanScan(true);
                        mDialog = null;
                        Logger2.verbose(TAG, "set scan true");
                    }
                }
            });
            mDialog.show(getActivity().getSupportFragmentManager(), "oversea");
        }
    }

    /**
     * True for a global watch that reported no versionName.
     */
    private boolean isThrowOldVersionMisMatch(@NonNull PairQrInfo info) {
        return isOverSeaWatch(info) && TextUtils.isEmpty(info.versionName);
    }

    /**
     * True when this is the global app but the watch is not global; the resulting dialog offers
     * the domestic download link.
     */
    private boolean isThrowOverseaMisMatch(@NonNull PairQrInfo info) {
        return AppChecker.isOverseaVersion(getActivity()) && !isOverSeaWatch(info) ? true : false;
    }

    /**
     * Mirror case: domestic app with a global watch, answered with the store link.
     */
    private boolean isThrowChinaMisMatch(@NonNull PairQrInfo info) {
        return !AppChecker.isOverseaVersion(getActivity()) && isOverSeaWatch(info);
    }

    private static final String OVERSEA_PACKAGE_NAME = "com.torsazo.companion.global";
    private static final String OVERSION_TEST_VERSION_NUMBER = "13000";

    /**
     * A watch counts as global when its device name carries the international prefix, when a
     * non-empty adapter name carries its own international prefix, or when the region parameter
     * equals "global". For example, region=global with any name gives true; a missing name and
     * region gives false.
     */
    private boolean isOverSeaWatch(@NonNull PairQrInfo info) {
        boolean isOverSea = false;

        if (!TextUtils.isEmpty(info.deviceName)) {
            boolean isOversion = info.deviceName.startsWith("Ticwatch2-i18n");
            boolean isOverseaAdapterName = !TextUtils.isEmpty(info.adapterName) && info.adapterName.startsWith("Ticwatch2i");
            if (isOversion || isOverseaAdapterName) {
                isOverSea = true;
            }
        }
        // Keeps true if already true, otherwise becomes true only for region "global".
        isOverSea = isOverSea || ("global".equals(info.region)) ? true : isOverSea;
        return isOverSea;
    }

    /**
     * Returns false when the watch's release channel differs from this app's, after showing a
     * download dialog whose link is the scanned text itself. The domestic path passes whether
     * versionName contains "intl" to WatchInfoUtils, and only type 0 matches. An empty versionName
     * is accepted, leaving the edition checks in onQRCodeRead to decide.
     */
    private boolean checkIfVersionTypeMatches(final String s, @NonNull PairQrInfo info) {
        if (AppChecker.isOverseaVersion(getActivity())) {
            return checkIfOverseaTypeMatches(s, info);
        } else {
            String devVersion = info.versionName;
            if (TextUtils.isEmpty(devVersion)) {
                return true;
            }
            int devVersionType = WatchInfoUtils.getVersionType(devVersion, devVersion.contains("intl"));
            boolean matches = devVersionType == 0;
            if (!matches) {
                showDownloadDialog(s, devVersionType, 0);
            }
            return matches;
        }
    }

    /**
     * Accepts everything when this app's version number equals the fixed test number, or when the
     * watch sent no versionName. Otherwise it uses AppChecker's type for the watch version and
     * accepts only type 0.
     */
    private boolean checkIfOverseaTypeMatches(String s, @NonNull PairQrInfo info) {
        String devVersion = info.versionName;
        if (!OVERSION_TEST_VERSION_NUMBER.equals(AppChecker.getVersionNumber())) {
            if (devVersion != null) {
                int devVersionType = AppChecker.getVersionType(devVersion);
                boolean matches = devVersionType == 0;
                if (!matches) {
                    showDownloadDialog(s, devVersionType, 0);
                }
                return matches;
            }
        }

        return true;
    }

    /**
     * Both sides are turned into labels; the local side is always passed as 0 by the callers
     * shown.
     */
    private void showDownloadDialog(String s, int devVersionType, int local) {
        String devType = getVersionTypeDescription(devVersionType);
        String localType = getVersionTypeDescription(local);
        showDownloadDialog(s, devType, localType);
    }

    /**
     * Shows nothing if either label or the link is empty, leaving scanning in its current state.
     * Both buttons re-enable scanning; submit also opens the link with ACTION_VIEW. The message
     * receives the local label once and the device label twice.
     */
    private void showDownloadDialog(final String downloadUrl, String devType, String localType) {
        if (TextUtils.isEmpty(devType) || TextUtils.isEmpty(localType) || TextUtils.isEmpty(downloadUrl)) {
            return;
        }
        Logger2.debug(TAG, "DownLoad url is: " + downloadUrl);
        mDecoderView.setCanScan(false);
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setButtons(getString(R.string.tips_pair_cancel), getString(R.string.tips_pair_download));
        dialog.setMessage(getString(R.string.tips_version_not_match, localType, devType, devType));
        dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
                mDecoderView.setCanScan(true);
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                mDecoderView.setCanScan(true);
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(downloadUrl)));
            }
        });
        dialog.show();
    }

    /**
     * The global app knows two labels: type 2 is beta and anything else is release. The domestic
     * app maps 1 to beta, 2 to internal and all else, including 0, to release, so
     * checkIfVersionTypeMatches with type 1 shows "beta" against "release".
     */
    private String getVersionTypeDescription(int versionType) {
        if (AppChecker.isOverseaVersion(getActivity())) {
            return (versionType == 2) ? getString(R.string.version_beta) : getString(R.string.version_release);
        }
        switch (versionType) {
            case 1:
                return getString(R.string.version_beta);
            case 2:
                return getString(R.string.version_internal);
            default:
                return getString(R.string.version_release);
        }
    }

    /**
     * Shared dialog for edition mismatches: titleRes is the message body under a fixed title.
     * Cancel only resumes scanning, while download also opens downloadUrl.
     */
    private void showPairFailedDialog(@StringRes int titleRes, String downloadUrl) {
        mDecoderView.setCanScan(false);
        final ConfirmDialog overseaDialog = new ConfirmDialog(getActivity());
        overseaDialog.setTitleAndMessage(R.string.tips_oversea_title, titleRes);
        overseaDialog.setButtons(getString(R.string.tips_pair_cancel), getString(R.string.tips_pair_download));
        overseaDialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onCancel() {
                overseaDialog.dismiss();
                mDecoderView.setCanScan(true);
            }

            @Override
            public void onSubmit() {
                overseaDialog.dismiss();
                mDecoderView.setCanScan(true);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
            }
        });
        overseaDialog.show();
    }


    /**
     * Converts the raw preview frame into a processed background bitmap off the main thread. It is
     * an inner class, so it can reach getActivity() when it finishes.
     */
    class BgTask extends AsyncTask<Void, Void, Bitmap> {
        private byte[] mData;
        private Camera.Parameters mParameters;

        public BgTask(byte[] data, Camera.Parameters parameters) {
            mData = data;
            mParameters = parameters;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The preview size and format from the camera parameters are needed to read the raw
            // byte array as a YUV image.
            int width = mParameters.getPreviewSize().width;
            int heigth = mParameters.getPreviewSize().height;
            YuvImage yuvImage = new YuvImage(mData, mParameters.getPreviewFormat(), width, heigth, null);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The full frame is compressed to JPEG at quality 50 and decoded again, since
            // BitmapFactory cannot decode raw YUV data directly.
            yuvImage.compressToJpeg(new Rect(0, 0, width, heigth), 50, outputStream);
            byte[] imageBytes = outputStream.toByteArray();
            Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            Matrix m = new Matrix();
            // Rotates 90 degrees about the centre, with createBitmap recomputing the bounds; for
            // example, a 1280x720 frame becomes 720x1280.
            m.setRotate(90, (float) image.getWidth() / 2, (float) image.getHeight() / 2);
            Bitmap rotatedBitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
            // A null activity means the fragment was detached during the work, so the final
            // processing step is skipped.
            Context context = getActivity();
            if (context == null) {
                return null;
            }
            Bitmap bmp = QrImageUtils.processBitmap(context, rotatedBitmap);
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null && getActivity() != null) {
                ((ScanQrActivity)getActivity()).setBgBmp(bitmap);
            }
        }
    }

    /**
     * Reads the code as a URI and returns info only when both deviceName and deviceAddress are
     * query keys. The other four fields stay null when absent. For example,
     * "?deviceName=A&deviceAddress=00:11:22:33:44:55" yields info with null versionName and
     * region.
     */
    private PairQrInfo resolveQrResult(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        Uri uri = Uri.parse(s);
        Set<String> keys = uri.getQueryParameterNames();
        if (keys.contains("deviceName") && keys.contains("deviceAddress")) {
            PairQrInfo info = new PairQrInfo();
            info.deviceName = uri.getQueryParameter("deviceName");
            info.deviceAddress = uri.getQueryParameter("deviceAddress");
            info.versionName = uri.getQueryParameter("versionName");
            info.versionNumber = uri.getQueryParameter("versionNumber");
            info.adapterName = uri.getQueryParameter("adapterName");
            info.region = uri.getQueryParameter("region");
            return info;
        }
        return null;
    }

    /**
     * Pairing data carried in the QR code's query string, filled only by resolveQrResult.
     */
    public static class PairQrInfo {
        public String deviceName;
        public String deviceAddress;
        public String versionName;
        public String versionNumber;
        public String adapterName;
        public String region;

        @Override
        public String toString() {
            return "PairQrInfo{" +
                    "deviceName='" + deviceName + '\'' +
                    ", deviceAddress='" + deviceAddress + '\'' +
                    ", versionName='" + versionName + '\'' +
                    ", versionNumber='" + versionNumber + '\'' +
                    '}';
        }
    }

    @Override
    public void cameraNotFound() {
        getActivity() .runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ConfirmDialog dialog = new ConfirmDialog(getActivity(),true);
                dialog.setTitleAndMessage(getResources().getString(R.string.camera_disable_title), getResources()
                        .getString(R.string.camera_disable_content));
                dialog.setSubmitText(getResources().getString(R.string.dialog_optimise_cancel));
                dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
                    @Override
                    public void onSubmit() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();
            }
        });

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.log_out_btn) {
            doLogout();
        } else if (id == R.id.pair_btn) {
            pairNewDevice();
        } else if (id == R.id.faq_btn) {
            doPairFaq();
        }
    }

    /**
     * Grey text marks the disabled state while a logout is in progress.
     */
    private void changeSignOutBtn(boolean clickable) {
        mLogoutBtn.setEnabled(clickable);
        if (clickable) {
            mLogoutBtn.setTextColor(Color.WHITE);
        } else {
            mLogoutBtn.setTextColor(getResources().getColor(R.color.dark_gray_text_color));
        }
    }

    /**
     * Asks for confirmation first. On confirm, the button is disabled and AccountManager clears
     * the account. The returned task is kept so finishLogout can cancel it. When cleaning
     * finishes, the account manager is reset, the login flow starts and the host activity closes.
     * The callback bails out if the fragment has lost its activity by then.
     */
    private void doLogout() {
        final ConfirmDialog dialog = new ConfirmDialog(getActivity(), true);
        dialog.setTitleAndMessage(getResources().getString(R.string.logout_title), getResources().getString(R
                .string.logout_content));
        dialog.setButtons(getResources().getString(R.string.logout_cancel), getResources().getString(R.string
                .logout_confirm));
        dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onSubmit() {
                dialog.dismiss();
                changeSignOutBtn(false);
                AccountManager accountManager = AccountManager.getInstance();
                mLogoutEventSender = accountManager.cleanAccount(new AccountManager.CleanCallback() {
                    @Override
                    public void onCleanFinished() {
                        AccountManager.getInstance().reset();
                        Context context = ViewFinderFragment.this.getActivity();
                        if (context == null) {
                            return;
                        }
                        TicwearUiUtils.startLogin(context, new Intent(context, StartEntry.class));
                        ViewFinderFragment.this.getActivity().finish();
                    }
                });
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Handles the logout network reply. A successful reply opens the account home when flagged
     * slow, and otherwise logs out through AccountUtil. Errors show their message as a toast. Both
     * paths end in finishLogout, which re-enables the button.
     */
    private final ApiCallbacks.Callback2<ResponseBean> mListener = new ApiCallbacks.Callback2<ResponseBean>() {
        @Override
        public void onResponse(ResponseBean response, boolean isSlow) {
            if (response.isSuccess()) {
                if (isSlow) {
                    AccountUtil.openAccountHome(getActivity());
                } else {
                    AccountUtil.logout(getActivity());
                }
            }
            finishLogout();
        }

        @Override
        public void onError(VolleyError error, boolean isSlow) {
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            finishLogout();
        }
    };

    /**
     * Builds a Volley logout request for the session id held in the account preferences, answered
     * through mListener.
     */
    private Request logOutRequest() {
        LogoutRequestBean bean = new LogoutRequestBean();
        bean.setSessionId(mAccountSettings.getSessionId());
        return AccountRequests.logoutRequest(getActivity(), bean, mListener);
    }

    private Request mLogoutRequest;

    /**
     * Cancels whichever logout work is still pending, clears the references so a later logout
     * starts fresh, and restores the button.
     */
    private void finishLogout() {
        if (mLogoutEventSender != null) {
            mLogoutEventSender.cancel();
            mLogoutEventSender = null;
        }
        if (mLogoutRequest != null) {
            mLogoutRequest.cancel();
            mLogoutRequest = null;
        }
        changeSignOutBtn(true);
    }

    // popup the pairing FAQ dialog
    private void doPairFaq() {
        // Choosing pair in the help dialog starts the new-device setup flow before closing the
        // dialog.
        final PairFaqDialog dialog = new PairFaqDialog(getActivity());
        dialog.setCallback(new PairFaqDialog.Callback() {
            @Override
            public void onClose() {
                dialog.dismiss();
            }

            @Override
            public void onPair() {
                pairNewDevice();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Only one failure dialog is shown at a time. Its confirm button is what re-enables scanning
     * after a failed or timed-out pairing.
     */
    private void showPairFailDialog() {
        if (mPairingFailDialog != null && mPairingFailDialog.isShowing()) {
            return;
        }
        mPairingFailDialog = new ConfirmDialog(getActivity());
        mPairingFailDialog.setTitleAndMessage(R.string.tips_pair_timeout,
                R.string.tips_pair_timeout_desc);
        mPairingFailDialog.setSubmitText(getString(R.string.tips_pair_timeout_confirm));
        mPairingFailDialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onSubmit() {
                mPairingFailDialog.dismiss();
                mDecoderView.setCanScan(true);
            }

            @Override
            public void onCancel() {

            }
        });
        mPairingFailDialog.show();
    }

    /**
     * Only one pairing dialog at a time. Back on its first press, with repeat count 0, dismisses
     * it, stops the pair manager and resumes scanning. Returning false lets the key event keep its
     * default handling.
     */
    private void showPairingDialog() {
        if (mPairingDialog != null && mPairingDialog.isShowing()) {
            return;
        }
        mPairingDialog = new ConfirmDialog(getActivity());
        mPairingDialog.setTitle(R.string.tips_pairing);
        mPairingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
                    mPairingDialog.dismiss();
                    mBluetoothPairManager.stop();
                    mDecoderView.setCanScan(true);
                }
                return false;
            }
        });
        mPairingDialog.show();
    }

    private void cancelPairingDialog() {
        if (mPairingDialog != null && mPairingDialog.isShowing()) {
            mPairingDialog.dismiss();
        }
    }

    /**
     * The three pair callbacks re-post to PairHandler, so the dialog and fragment work runs on the
     * handler's looper, whatever thread the pair manager calls from.
     */
    @Override
    public void onFail(BluetoothDevice device) {
        mPairHandler.obtainMessage(MSG_PAIR_FAIL, device).sendToTarget();
    }

    @Override
    public void onSuccess(BluetoothDevice device) {
        mPairHandler.obtainMessage(MSG_PAIR_SUCCESS, device).sendToTarget();
    }

    @Override
    public void onTimeout(BluetoothDevice device) {
        mPairHandler.obtainMessage(MSG_PAIR_TIMEOUT, device).sendToTarget();
    }

    /**
     * Once Bluetooth is on, scanning may resume.
     */
    @Override
    public void onBluetoothEnabled() {
        mDecoderView.setCanScan(true);
    }

    @Override
    public void onBluetoothDisabled() {
        cancelPairingDialog();
    }

    /**
     * The fragment is held weakly, so queued pair messages neither keep it alive nor act after it
     * is collected.
     */
    static class PairHandler extends Handler {
        private WeakReference<ViewFinderFragment> mReference;

        public PairHandler(ViewFinderFragment activity) {
            mReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ViewFinderFragment wrapper = mReference.get();
            if (wrapper == null) {
                return;
            }
            Logger2.debug(ViewFinderFragment.TAG, "PairHandler handleMessage " + msg.what);
            switch (msg.what) {
                // Failure and timeout both replace the pairing dialog with the failure dialog.
                case MSG_PAIR_FAIL:
                    wrapper.showPairFailDialog();
                    wrapper.cancelPairingDialog();
                    break;
                case MSG_PAIR_SUCCESS:
                    wrapper.cancelPairingDialog();
                    // On success, the bonded device's name, if non-empty, is saved before the
                    // activity switches to the settings screen.
                    if (!TextUtils.isEmpty(((BluetoothDevice) msg.obj).getName())) {
                        CompanionSetting.setDeviceName(((BluetoothDevice) msg.obj).getName());
                    }
                    if (wrapper.getActivity() != null) {
                        ((ScanQrActivity) wrapper.getActivity()).switchFragmentByKey("key_settings");
                    }
                    break;
                case MSG_PAIR_TIMEOUT:
                    wrapper.showPairFailDialog();
                    wrapper.cancelPairingDialog();
                default:
                    break;
            }
        }
    }
}
