/*
 * Last page before syncing starts. Back animates to the previous page and then removes this page
 * and every page after it. Next animates forward, tells the watch to start syncing, starts
 * SyncStartFragment's sync if that is the next page, and starts contact sync.
 */
package com.torsazo.wear.companion.setup.settings.sync;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;
import com.torsazo.companion.contacts.ContactUpdateService;
import com.torsazo.companion.view.CustomViewPager;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;

import java.util.List;

public class SyncReadyFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync_ready, null);
        // The view is inflated at 30% opacity.
        view.setAlpha(0.3f);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.confirm_btn).setOnClickListener(this);
    }

    private void back() {
        CustomViewPager pager = ((SettingsFragment) getParentFragment()).getViewPager();
        int currentItem = pager.getCurrentItem();
        // The animation to the previous page starts before the list is trimmed.
        pager.setCurrentItem(currentItem - 1, true);
        SettingsFragment.FragmentAdapter adapter = ((SettingsFragment) getParentFragment()).getFragmentAdapter();
        List<Fragment> list = adapter.getData();
        // Iterating from the end keeps the remaining indexes valid. With size 5 and current 3,
        // index 4 is removed, then index 3.
        for (int i = list.size() - 1; i >= currentItem; --i) {
            list.remove(i);
        }
        adapter.setData(list);
        // The page at currentItem - 1 is not affected by the removal, so it is selected again
        // without animation after setData.
        pager.setCurrentItem(currentItem - 1);
    }

    private void next() {
        SettingsFragment fragment = (SettingsFragment) getParentFragment();
        CustomViewPager pager = fragment.getViewPager();
        int currentItem = pager.getCurrentItem();
        pager.setCurrentItem(currentItem + 1, true);
        // Sent with a one-byte zero payload.
        TransmitionClient.getInstance().sendMessage("/setup/msg_start_sync", new byte[1]);
        SettingsFragment.FragmentAdapter adapter = fragment.getFragmentAdapter();
        List<Fragment> list = adapter.getData();
        // The next page's sync starts only if that page exists and is a SyncStartFragment.
        // Otherwise only the watch message and the contact sync go out.
        if (currentItem + 1 < list.size() && list.get(currentItem + 1) instanceof SyncStartFragment) {
            ((SyncStartFragment) list.get(currentItem + 1)).startSync();
        }
        // Contact sync starts whether or not the next page was found.
        ContactUpdateService.startSync(getActivity());
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.back) {
            back();
            return;
        }
        if (i == R.id.confirm_btn) {
            next();
        }
    }
}
