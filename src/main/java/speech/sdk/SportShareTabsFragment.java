/*
 * Hosts the share screen: a pager holding a route page and a data page, or only a data page, plus
 * tab labels and a share button. When the presenter's route stream first delivers, it decides
 * whether a route is available, meaning a shareable sport with more than two points. It then
 * builds the pager adapter once and shows the tabs only when there are two pages. Sharing asks the
 * current page's fragment for a bitmap through bitmapCallback and sends it to ShareImageTask. The
 * last bitmap is reused when the same page is shared again.
 */
package speech.sdk;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.fitness.core.data.pojo.SportType;

import java.util.List;

public class SportShareTabsFragment extends BaseFragment2 implements DetailView<SportSharePresenter> {

    /**
     * Decides both the page count and whether the tabs are shown. It must be set before
     * SharePagerAdapter is constructed, because the adapter reads it.
     */
    private boolean routeAvailable;

    private TextView sharePathTab;

    private TextView shareDataTab;

    private TextView shareEventButton;

    private TextView shareTypeText;

    private ViewPager viewPager;

    private View buttonsView;

    private SportShareTabsFragment.SharePagerAdapter pagerAdapter;

    private Bitmap bitmap;

    /**
     * Page index of the cached bitmap. With the initial 0 and a null bitmap, the first share
     * always captures.
     */
    private int capturedPage;

    private View.OnClickListener clickListener;

    private BaseShareFragment.BitmapCallback bitmapCallback;

    private String sportId;

    private SportType sportType;

    public SportShareTabsFragment() {
        super();
        this.routeAvailable = false;
        this.clickListener = this::onTabClick;
        this.capturedPage = 0;
        // Stores the captured bitmap for reuse and starts the share task with it.
        this.bitmapCallback = new BaseShareFragment.BitmapCallback() {
            @Override
            public void onBitmap(final Bitmap bitmap) {
                SportShareTabsFragment.this.bitmap = bitmap;
                new ShareImageTask(SportShareTabsFragment.this.getContext()).execute(new Bitmap[]{SportShareTabsFragment.this.bitmap});
            }
        };
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        return layoutInflater.inflate(R.layout.health_fragment_sport_shares_tab, viewGroup, false);
    }

    @Override
    @NonNull
    protected BasePresenter2 createPresenter() {
        this.sportId = this.getArguments().getString("sportId");
        this.sportType = (SportType) this.getArguments().getSerializable("type");
        return new SportSharePresenter(this.sportId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
    }

    @Override
    @NonNull
    protected DetailView getPresenterCallback() {
        return this;
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.buttonsView = view.findViewById(R.id.btns_view);
        this.sharePathTab = (TextView)view.findViewById(R.id.share_path);
        this.shareDataTab = (TextView)view.findViewById(R.id.share_data);
        this.shareEventButton = (TextView)view.findViewById(R.id.share_event);
        this.shareTypeText = (TextView)view.findViewById(R.id.share_type);
        this.sharePathTab.setOnClickListener(this.clickListener);
        this.shareDataTab.setOnClickListener(this.clickListener);
        this.shareEventButton.setOnClickListener(this.clickListener);
        view.findViewById(R.id.base_title_bar_back).setOnClickListener(this.clickListener);
        this.viewPager = (ViewPager)view.findViewById(R.id.share_view_pager);
        // Page 0 is the route page when there are two pages, and the only page otherwise.
        this.viewPager.setCurrentItem(0);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(final int n) {
            }

            public void onPageScrolled(final int n, final float n2, final int n3) {
            }

            // Keeps the tab indicator in step when the user swipes instead of tapping a tab.
            public void onPageSelected(final int n) {
                SportShareTabsFragment.this.selectTab(n);
            }
        });
    }

    @Override
    public void bindData(final SportSharePresenter presenter) {
        if (presenter != null) {
            // The subscription is not stored; onShareDataLoaded guards against handling later
            // deliveries.
            Observables.subscribe(presenter.getRoute(), this::onShareDataLoaded);
        }
    }

    private void onShareDataLoaded(final Observable2 observable2, final List list) {
        // Only the first delivery builds the pager, so routeAvailable and the page set are fixed
        // from then on.
        if (this.pagerAdapter != null) {
            return;
        }
        if (SportShareUtils.isShareable(this.sportType) && list != null && list.size() > 2) {
            this.routeAvailable = true;
        }
        this.pagerAdapter = new SharePagerAdapter(this.getChildFragmentManager(), this.sportType, this.sportId);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.refreshTabs();
    }

    private void onTabClick(final View view) {
        final int id = view.getId();
        if (id == R.id.share_path) {
            this.selectTab(0);
        } else if (id == R.id.share_data) {
            this.selectTab(1);
        } else if (id == R.id.share_event) {
            this.shareCurrentTab();
        } else if (id == R.id.base_title_bar_back) {
            this.getActivity().finish();
        }
    }

    private void refreshTabs() {
        // The tab buttons appear only with two pages; otherwise the sport type name is shown in
        // their place.
        this.buttonsView.setVisibility(this.routeAvailable ? View.VISIBLE : View.GONE);
        this.selectTab(this.viewPager.getCurrentItem());
        this.shareTypeText.setVisibility((!this.routeAvailable) ? View.VISIBLE : View.GONE);
        this.shareTypeText.setText(SportTypeConfig.getInstance().getEntries().get(this.sportType).nameRes);
    }

    private void selectTab(final int n) {
        // With a single page, tab selection does nothing, so the pager stays on page 0. The
        // indicator drawable goes below the selected tab only.
        if (this.routeAvailable) {
            final Drawable drawable = this.getResources().getDrawable(R.drawable.health_sport_share_tab);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            this.sharePathTab.setCompoundDrawables((Drawable)null, (Drawable)null, (Drawable)null, (n == 0) ? drawable : null);
            this.shareDataTab.setCompoundDrawables((Drawable)null, (Drawable)null, (Drawable)null, (n == 1) ? drawable : null);
            this.viewPager.setCurrentItem(n);
        }
    }

    private void shareCurrentTab() {
        if (this.pagerAdapter == null) {
            return;
        }
        // Reuse the last captured bitmap when it belongs to the current page
        if (this.bitmap != null && this.capturedPage == this.viewPager.getCurrentItem()) {
            new ShareImageTask(this.getContext()).execute(new Bitmap[]{this.bitmap});
        }
        else {
            // Asks the current page's fragment to capture. The fragment calls bitmapCallback,
            // which caches the bitmap and starts sharing. The page index is then recorded for
            // reuse.
            this.pagerAdapter.getFragment(this.viewPager.getCurrentItem()).captureBitmap(this.bitmapCallback);
            this.capturedPage = this.viewPager.getCurrentItem();
        }
    }

    class SharePagerAdapter extends FragmentPagerAdapter {

        /**
         * Fixed page instances created with the adapter. Index 0 is the route page only when a
         * route is available.
         */
        private final BaseShareFragment[] fragments;

        /**
         * One bundle is shared by every page, carrying the "sportId" and "type" keys the page
         * fragments read.
         */
        private Bundle arguments = new Bundle();

        SharePagerAdapter(final FragmentManager fragmentManager, final SportType type, final String s) {
            super(fragmentManager);
            this.arguments.putString("sportId", s);
            this.arguments.putSerializable("type", type);
            if (SportShareTabsFragment.this.routeAvailable) {
                this.fragments = new BaseShareFragment[] { new SportShareFragment(), new SportShareDataFragment() };
            }
            else {
                this.fragments = new BaseShareFragment[] { new SportShareDataFragment() };
            }
        }

        @Override
        public int getCount() {
            // Must match the length of fragments, or getFragment would index past the array.
            return SportShareTabsFragment.this.routeAvailable ? 2 : 1;
        }

        @Override
        public Fragment getItem(final int n) {
            return this.getFragment(n);
        }

        public BaseShareFragment getFragment(final int n) {
            // Arguments are attached each time a page is fetched, including from shareCurrentTab.
            this.fragments[n].setArguments(this.arguments);
            return this.fragments[n];
        }
    }
}
