/*
 * Hosts the music manager screen. It sets the toolbar as the action bar with an up button, and
 * builds a two-tab pager holding the watch list and the phone list. TransferBusyTracker's busy
 * stream shows or hides the progress bar. Tab positions follow the order of the addPage calls, and
 * selectTab lets a child fragment switch tabs by naming a fragment class.
 */
package speech.sdk;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.torsazo.companion.R;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class MusicMainFragment extends BaseFragment3
        implements ViewModelHost<TransferBusyTracker> {
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private ProgressBar progressBar;

    private final SubscriptionHolder subscriptions = new SubscriptionHolder(this);

    @Override
    @NonNull
    protected ViewModel createViewModel() {
        return new TransferBusyTracker(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = ViewObservables.findView(view, R.id.toolbar);
        tabLayout = ViewObservables.findView(view, R.id.tabs);
        viewPager = ViewObservables.findView(view, R.id.viewpager);
        progressBar = ViewObservables.findView(view, R.id.progress_bar);

        // The toolbar and pager must both be ready before the tabs are linked to the pager.
        setupTabs();
    }

    private void setupTabs() {
        setupToolbar();

        setupPager(viewPager);
        // Runs after the adapter is set, so the tabs are built from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupToolbar() {
        // Requires the host activity to be an AppCompatActivity; otherwise the cast throws.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.setSupportActionBar(toolbar);
        // Returns the action bar backed by the toolbar set just above.
        ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.label_music_manager);
    }

    private void setupPager(ViewPager viewPager) {
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        // The order here fixes the positions: the watch list is tab 0 and the phone list is tab 1.
        pagerAdapter.addPage(WearMusicListFragment.class,
                getString(R.string.music_list_title_wear_music));
        pagerAdapter.addPage(MobileMusicListFragment.class,
                getString(R.string.music_list_title_mobile_music));
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Does nothing before the view exists or for an unregistered class. For example,
     * MobileMusicListFragment.class maps to position 1, which is within the tab count, so tab 1 is
     * selected.
     */
    public void selectTab(Class<? extends Fragment> fragmentCls) {
        if (tabLayout == null) {
            return;
        }

        int position = pagerAdapter.positionOf(fragmentCls);
        // The range check also rejects -1, which positionOf returns for a class that was never
        // added.
        if (position < 0 || position >= tabLayout.getTabCount()) {
            return;
        }

        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) {
            tab.select();
        }
    }

    @Override
    public void bindViewModel(TransferBusyTracker viewModel) {
        subscriptions.clear();
        if (viewModel != null) {
            // true shows the progress bar and false hides it.
            subscriptions.subscribe(viewModel.observeBusy(), new Action1<Boolean>() {
                @Override public void call(Boolean busy) {
                    setProgressVisible(busy);
                }
            });
        }
    }

    private void setProgressVisible(Boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @NonNull
    @Override
    protected ViewModelHost getViewModelHost() {
        return this;
    }

    /**
     * Keeps two parallel lists, so index i holds both the fragment class and the tab title of page
     * i.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {
        private final List<Class<? extends Fragment>> fragmentClasses;
        private final List<String> tabTitles;

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);

            this.fragmentClasses = new ArrayList<>();
            this.tabTitles = new ArrayList<>();
        }

        @Override
        public Fragment getItem(int position) {
            try {
                // Each page is created by reflection, which needs an accessible no-arg
                // constructor. A failure is logged and null is returned.
                return fragmentClasses.get(position).newInstance();
            } catch (Exception e) {
                Logger.error("music.ui.frag.main", "Fragment create failed", e);
                return null;
            }
        }

        @Override
        public int getCount() {
            return fragmentClasses.size();
        }

        public int positionOf(Class<? extends Fragment> fragmentClass) {
            // Class.equals compares identity, so the exact class passed to addPage must be given.
            return fragmentClasses.indexOf(fragmentClass);
        }

        public void addPage(Class<? extends Fragment> fragmentClass, String title) {
            this.fragmentClasses.add(fragmentClass);
            this.tabTitles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }
    }
}
