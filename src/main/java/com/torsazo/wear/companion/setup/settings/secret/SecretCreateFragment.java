/*
 * Runs the optional lock-password step of the setup pager owned by SettingsFragment. Confirm
 * rebuilds every page after this one as draw, sync-ready and sync-start, then tells the watch to
 * begin password setup. Skip rebuilds them as sync-ready and sync-start only. Once the draw page
 * reports success through setSecretOk, mSuccess makes the confirm button behave like skip, and
 * onResume puts the success texts back.
 */
package com.torsazo.wear.companion.setup.settings.secret;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;
import com.torsazo.wear.companion.setup.settings.sync.SyncReadyFragment;
import com.torsazo.wear.companion.setup.settings.sync.SyncStartFragment;

import java.util.List;

import speech.sdk.Logger2;

public class SecretCreateFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SecretCreateFragment";

    private TextView mSkipTv;
    private Button mConfirmBtn;
    private TextView mSubTitleTv;
    private TextView mContentTv;
    /**
     * Set only by setSecretOk and never cleared, so from then on confirm leads straight to the
     * sync pages.
     */
    private boolean mSuccess = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_secret_create, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSkipTv = (TextView) view.findViewById(R.id.skip);
        // OR-ing the flag adds the underline and keeps whatever paint flags were already set.
        mSkipTv.getPaint().setFlags(mSkipTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mSkipTv.setOnClickListener(this);
        mConfirmBtn = (Button) view.findViewById(R.id.confirm_btn);
        mConfirmBtn.setOnClickListener(this);
        view.findViewById(R.id.back).setOnClickListener(this);
        mSubTitleTv = (TextView) view.findViewById(R.id.lock_title);
        mContentTv = (TextView) view.findViewById(R.id.content);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view fields are rebound in onViewCreated and show the layout's default texts, so the
        // success state is applied again from the flag.
        if (mSuccess) {
            setSecretOk();
        }
    }

    /**
     * SecretDrawFragment calls this on the page just before it once the watch reports the password
     * is set. It touches the views, so onViewCreated must already have run.
     */
    public void setSecretOk() {
        mSuccess = true;
        mSkipTv.setVisibility(View.GONE);
        mSubTitleTv.setText(R.string.secret_create_locked_title);
        mContentTv.setText(R.string.secret_create_locked_content);
        mConfirmBtn.setText(R.string.secret_next);
    }

    private void back() {
        CustomViewPager pager = ((SettingsFragment) getParentFragment()).getViewPager();
        pager.setCurrentItem(pager.getCurrentItem() - 1, true);
    }

    private void confirm() {
        SettingsFragment fragment = (SettingsFragment) getParentFragment();
        CustomViewPager pager = fragment.getViewPager();
        int currentItem = pager.getCurrentItem();
        SettingsFragment.FragmentAdapter adapter = fragment.getFragmentAdapter();
        List<Fragment> data = adapter.getData();
        // Drops every page after this one so the tail can be rebuilt. For example, with this page
        // at index 2 in a list of 6, indexes 3 to 5 are cleared and three pages are appended,
        // putting the draw page at index 3.
        data.subList(currentItem + 1, data.size()).clear();
        data.add(new SecretDrawFragment());
        data.add(new SyncReadyFragment());
        data.add(new SyncStartFragment());
        adapter.setData(data);
        // This page is selected again without animation after the data change, then the pager
        // animates to the page just inserted after it.
        pager.setCurrentItem(currentItem);
        pager.setCurrentItem(currentItem + 1, true);
        TransmitionClient.getInstance().sendMessage("/setup/msg_set_password", "default");
        Logger2.log(TAG, "send to wear :/setup/msg_set_password");
    }

    private void skip() {
        SettingsFragment fragment = (SettingsFragment) getParentFragment();
        CustomViewPager pager = fragment.getViewPager();
        int currentItem = pager.getCurrentItem();
        SettingsFragment.FragmentAdapter adapter = fragment.getFragmentAdapter();
        List<Fragment> data = adapter.getData();
        // Same trimming as confirm, but no draw page is added. With this page at index 2,
        // sync-ready lands at 3 and sync-start at 4.
        data.subList(currentItem + 1, data.size()).clear();
        data.add(new SyncReadyFragment());
        data.add(new SyncStartFragment());
        adapter.setData(data);
        pager.setCurrentItem(currentItem);
        pager.setCurrentItem(currentItem + 1, true);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.back) {
            back();
            return;
        }
        if (i == R.id.skip) {
            skip();
            return;
        }
        if (i == R.id.confirm_btn) {
            // After success, clearing the tail also removes the draw page that follows, and the
            // pager jumps straight to the sync pages.
            if (mSuccess) {
                skip();
            } else {
                confirm();
            }
        }
    }
}
