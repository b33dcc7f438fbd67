/*
 * Shows a setup page that fetches the account's settings backup from the server and lets the user
 * either carry it forward or go back. onViewCreated binds the views and starts loadBackup, whose
 * callback switches among four exclusive states: loading, retry, empty and backup found. The
 * confirm button's label and enabled look follow that state. When a backup parses, mSettingsInfo
 * holds it and confirming hands it to the hosting ScanQrActivity before paging forward. Going back
 * drops this page and every later page from the parent pager's adapter.
 */
package com.torsazo.wear.companion.setup.settings.backup;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;
import com.torsazo.wear.settings.SettingsInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import speech.sdk.AccountPrefs;
import speech.sdk.AccountRequests;
import speech.sdk.ApiCallbacks;
import speech.sdk.JsonParser;

public class RestoreBackupFragment extends Fragment implements View.OnClickListener {
    private View mLoadingView;
    private View mRetryView;
    private TextView mEmptyTv;
    private View mBackupView;

    private TextView mDeviceNameTv;
    private TextView mTimeTv;

    private Button mConfirmBtn;

    /**
     * Holds the result of parsing the backup JSON, null when nothing parsed; onClick uses null
     * versus non-null to choose between forwarding it and going back.
     */
    private SettingsInfo mSettingsInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restore_backup, null);
        // The page is inflated at 30% opacity, and nothing in this class raises it.
        view.setAlpha(0.3f);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadingView = view.findViewById(R.id.loading_layout);
        mRetryView = view.findViewById(R.id.retry_layout);
        mEmptyTv = (TextView) view.findViewById(R.id.empty_tv);
        mBackupView = view.findViewById(R.id.backup_layout);

        mDeviceNameTv = (TextView) view.findViewById(R.id.device_name);
        mTimeTv = (TextView) view.findViewById(R.id.backup_time);

        mConfirmBtn = (Button) view.findViewById(R.id.confirm_btn);

        TextView mRetryTv = (TextView) view.findViewById(R.id.retry_tv);
        // OR-ing keeps the paint's existing flags and only adds the underline.
        mRetryTv.getPaint().setFlags(mRetryTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

        mRetryView.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
        view.findViewById(R.id.back).setOnClickListener(this);

        // Confirm starts disabled so it can't be pressed before the request settles;
        // showLoadingView sets this again on every retry.
        changeConfirmBtn(false);
        loadBackup();
    }

    private void loadBackup() {
        showLoadingView();

        BackupRequestBean bean = new BackupRequestBean();
        bean.setSessionId(AccountPrefs.getInstance(getActivity()).getSessionId());

        AccountRequests.request(getActivity(), bean, new ApiCallbacks.Callback2<BackupResponseBean>() {
            @Override
            public void onResponse(BackupResponseBean responseBean, boolean isLastResponse) {
                // Only the final callback of a request is handled, and nothing is touched once the
                // fragment is no longer visible, because its views may be gone.
                if (!isLastResponse || !isVisible()) {
                    return;
                }

                // No result at all is treated like a network error and shows retry. A missing or
                // empty setting string shows empty, JSON that parses to null also shows empty, and
                // only a parsed SettingsInfo shows the backup.
                if (responseBean.result != null) {
                    if (responseBean.result.setting != null && !TextUtils.isEmpty(responseBean.result.setting.setting)) {
                        mSettingsInfo = JsonParser.fromJson(responseBean.result.setting.setting, SettingsInfo.class);
                        if (null != mSettingsInfo) showBackupView(mSettingsInfo);
                        else showEmptyView();
                    } else showEmptyView();
                } else showRetryView();
            }

            @Override
            public void onError(VolleyError error, boolean isLastResponse) {
                if (!isLastResponse || !isVisible()) {
                    return;
                }
                showRetryView();
            }
        });
    }

    /**
     * Each of the four show methods makes exactly one of the loading, retry, empty and backup
     * views visible and hides the rest, so any call fully replaces the previous state.
     */
    private void showLoadingView() {
        changeConfirmBtn(false);
        mConfirmBtn.setText(getString(R.string.backup_btn_confirm));
        mLoadingView.setVisibility(View.VISIBLE);
        mRetryView.setVisibility(View.GONE);
        mEmptyTv.setVisibility(View.GONE);
        mBackupView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        // Enabled with a "back" label because, with no parsed backup, onClick routes confirm to
        // back().
        changeConfirmBtn(true);
        mConfirmBtn.setText(getString(R.string.backup_btn_back));
        mLoadingView.setVisibility(View.GONE);
        mRetryView.setVisibility(View.GONE);
        mEmptyTv.setVisibility(View.VISIBLE);
        mBackupView.setVisibility(View.GONE);
    }

    private void showRetryView() {
        changeConfirmBtn(true);
        mConfirmBtn.setText(getString(R.string.backup_btn_back));
        mLoadingView.setVisibility(View.GONE);
        mRetryView.setVisibility(View.VISIBLE);
        mEmptyTv.setVisibility(View.GONE);
        mBackupView.setVisibility(View.GONE);
    }

    private void showBackupView(SettingsInfo info) {
        changeConfirmBtn(true);
        mConfirmBtn.setText(getString(R.string.backup_btn_confirm));
        mLoadingView.setVisibility(View.GONE);
        mRetryView.setVisibility(View.GONE);
        mEmptyTv.setVisibility(View.GONE);
        mBackupView.setVisibility(View.VISIBLE);

        mDeviceNameTv.setText(info.deviceName);
        mTimeTv.setText(formatTime(info));
    }

    private String formatTime(SettingsInfo info) {
        // A blank dateFormat in the backup falls back to the app's default pattern string.
        String dateFormat = TextUtils.isEmpty(info.dateFormat)
                ? getString(R.string.backup_time_date_format)
                : info.dateFormat;

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        // java.util.Date(long) reads info.time as milliseconds since the epoch, and the formatter
        // uses the device's default locale and time zone.
        Date date = new Date(info.time);
        // The backup_time label is followed directly by the formatted date, with no separator
        // added here.
        return getString(R.string.backup_time) + sdf.format(date);
    }

    /**
     * Both the enabled flag and the background drawable change, so the disabled look is visible as
     * well as enforced.
     */
    private void changeConfirmBtn(boolean isEnable) {
        mConfirmBtn.setEnabled(isEnable);
        if (isEnable) {
            mConfirmBtn.setBackground(getResources().getDrawable(R.drawable.wearable_common_btn_bg));
        } else {
            mConfirmBtn.setBackground(getResources().getDrawable(R.drawable.solid_gray_rect_oval_btn_bg_normal));
        }
    }

    private void back() {
        // Requires the parent fragment to be a SettingsFragment; the cast throws otherwise.
        SettingsFragment fragment = (SettingsFragment) getParentFragment();
        CustomViewPager pager = fragment.getViewPager();
        int currentItem = pager.getCurrentItem();
        pager.setCurrentItem(currentItem - 1, true);

        SettingsFragment.FragmentAdapter adapter = fragment.getFragmentAdapter();
        List<Fragment> list = adapter.getData();

        // Removes every adapter entry from the current index to the end, walking backwards so the
        // remaining indices stay valid. For example, with 5 pages and currentItem 2, entries 4, 3
        // and 2 are removed, leaving pages 0 and 1.
        for (int i = list.size() - 1; i >= currentItem; i--) {
            list.remove(i);
        }

        adapter.setData(list);
        // After the shorter list is set, the previous page is selected again without animation so
        // the pager settles on it.
        pager.setCurrentItem(currentItem - 1);
    }

    private void next() {
        SettingsFragment fragment = (SettingsFragment) getParentFragment();
        CustomViewPager pager = fragment.getViewPager();
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            back();
        } else if (id == R.id.confirm_btn) {
            // The activity must be a ScanQrActivity. Without a parsed backup the button, labelled
            // back in those states, returns instead of advancing.
            if (null != mSettingsInfo) {
                ((ScanQrActivity) getActivity()).setSettingsInfo(mSettingsInfo);
                next();
            } else {
                back();
            }
        } else if (id == R.id.retry_layout) {
            loadBackup();
        }
    }
}
