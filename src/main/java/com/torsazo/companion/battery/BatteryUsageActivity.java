/*
 * Shows watch battery usage as a chart plus two pages, which are fed from a map of usage lists
 * keyed 0 and 1. On start it registers for stats updates and reads cached stats from the stats
 * manager's file on a single background thread. That result reaches the main thread as message 0,
 * which fills the pages and then asks the connected watch for fresh stats. Fresh results and load
 * errors arrive through the listener callbacks as message 1, which hides the progress bar and
 * fills the pages again. The refresh menu item sends the same request, and the chart updates
 * through runnables posted whenever usable history exists.
 */
package com.torsazo.companion.battery;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.R;
import com.torsazo.companion.view.TabIndicator;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.battery.nano.WearBatteryStatsProtos;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import speech.sdk.IoUtils;
import speech.sdk.BaseActivity;
import speech.sdk.JsonParser;
import speech.sdk.BatteryStatsManager;
import speech.sdk.BatteryUsageFragment;
import speech.sdk.BatteryUsageInfo;
import speech.sdk.Logger2;

public class BatteryUsageActivity extends BaseActivity implements View.OnClickListener,
        BatteryStatsManager.Listener {

  /**
   * Static, so all instances share it and thread numbers keep counting across activities.
   */
  private static final ThreadFactory threadFactory = new ThreadFactory() {
    private final AtomicInteger counter = new AtomicInteger(1);

    @Override
    public Thread newThread(@NonNull Runnable r) {
      return new Thread(r, "BatteryUsageLoadTask #" + counter.getAndIncrement());
    }
  };

  private ViewPager pager;
  private TabIndicator tabIndicator;
  private TextView softwareTab;
  private TextView hardwareTab;
  private UsagePagerAdapter pagerAdapter;
  private ProgressBar progressBar;
  private BatteryCurveView curveView;
  private UsageHandler handler;
  private ExecutorService executor;
  // Set and read on the main thread only.
  private boolean destroyed;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_battery_usage);
    initViews();
    handler = new UsageHandler(this);
    executor = Executors.newSingleThreadExecutor(threadFactory);
  }

  @Override
  public void onStart() {
    super.onStart();
    BatteryStatsManager.getInstance().register(this);
    // When the file is missing or unreadable, or reading it throws an IOException, obj stays null
    // and message 0 is still sent. dispatchStats ignores the null, and the handler still goes on
    // to request fresh stats.
    executor.execute(new Runnable() {

      @Override
      public void run() {
        File usageFile = BatteryStatsManager.getInstance().getFile();
        Message msg = Message.obtain(handler);
        if (usageFile.exists() && usageFile.canRead()) {
          FileInputStream inputStream = null;
          ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
          try {
            inputStream = new FileInputStream(usageFile);
            BatteryStatsManager.getInstance().readInto(inputStream, outputStream);
            byte[] bytes = outputStream.toByteArray();
            WearBatteryStatsProtos.WearBatteryStats stats =
                WearBatteryStatsProtos.WearBatteryStats.parseFrom(bytes);
            msg.obj = BatteryUsageInfo.toGroups(stats);
            showCurve(stats);
          } catch (IOException e) {
            Logger2.e("BatteryUsageActivity",
                "Error when load battery usage from local file.", e);
          } finally {
            IoUtils.close(inputStream);
            IoUtils.close(outputStream);
          }
        }
        msg.what = 0;
        msg.sendToTarget();
      }
    });
  }

  /**
   * Can be called from the loader thread, because the view update is posted to the handler created
   * on the main thread in onCreate. Stats with no history entries leave the chart unchanged.
   */
  private void showCurve(final WearBatteryStatsProtos.WearBatteryStats stats) {
    if (stats != null && stats.batteryHistory != null && stats.batteryHistory.length > 0) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          curveView.setStats(stats);
        }
      });
    }
  }

  @Override
  public void onStop() {
    BatteryStatsManager.getInstance().unregister(this);
    super.onStop();
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    // Clearing the queue drops pending result messages and the delayed progress-hide runnable, and
    // shutdownNow tries to interrupt a load still in progress.
    handler.removeCallbacksAndMessages(null);
    executor.shutdownNow();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_battery_usage, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Without a connection only a toast is shown, since requestStats would do nothing then.
    if (id == R.id.refresh) {
      if (!TransmitionClient.getInstance().isConnected()) {
        Toast.makeText(this, R.string.tip_connect_first, Toast.LENGTH_SHORT).show();
      } else {
        requestStats();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void initViews() {
    setTitle(R.string.battery_usage);
    curveView = (BatteryCurveView) findViewById(R.id.battery_curve);
    progressBar = (ProgressBar) findViewById(R.id.progress);
    tabIndicator = (TabIndicator) findViewById(R.id.tab_indicator);
    tabIndicator.setSelectedIndicatorColor(getResources().getColor(
            R.color.tab_indicator_selected_color));
    softwareTab = (TextView) findViewById(R.id.software_tv);
    hardwareTab = (TextView) findViewById(R.id.hardware_tv);
    softwareTab.setOnClickListener(this);
    hardwareTab.setOnClickListener(this);
    pagerAdapter = new UsagePagerAdapter();
    pager = (ViewPager) findViewById(R.id.pager);
    pager.setAdapter(pagerAdapter);
    // onPageScrolled keeps the indicator moving with a swipe, while onPageSelected settles it and
    // updates the tab text colors.
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int position) {
        tabIndicator.setScrollPosition(position, 0);
        updateTabColors(position);
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabIndicator.setScrollPosition(position, positionOffset);
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        // Empty
      }
    });
    pager.setCurrentItem(0);
  }

  /**
   * Highlights the selected tab and turns the other black. Positions other than 0 and 1 change
   * nothing.
   */
  private void updateTabColors(int position) {
    if (position == 0) {
      softwareTab.setTextColor(getResources().getColor(R.color.tab_indicator_selected_color));
      hardwareTab.setTextColor(getResources().getColor(android.R.color.black));
    } else if (position == 1) {
      softwareTab.setTextColor(getResources().getColor(android.R.color.black));
      hardwareTab.setTextColor(getResources().getColor(R.color.tab_indicator_selected_color));
    }
  }

  private void setProgressVisible(boolean visible) {
    progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  private void dispatchStats(Map<Integer, List<BatteryUsageInfo>> stats) {
    if (stats == null || stats.isEmpty()) {
      return;
    }
    // getItem returns the fragments the adapter last instantiated, so data reaches the
    // instances the pager shows.
    Fragment frag = pagerAdapter.getItem(0);
    if (frag != null && frag instanceof BatteryUsageFragment) {
      ((BatteryUsageFragment) frag).setData(stats.get(0));
    }
    frag = pagerAdapter.getItem(1);
    if (frag != null && frag instanceof BatteryUsageFragment) {
      ((BatteryUsageFragment) frag).setData(stats.get(1));
    }
  }

  /**
   * Shows the progress bar for at most 2000 ms. The delayed runnable hides it even if no reply
   * comes, and a reply arriving as message 1 hides it sooner. Nothing happens when disconnected.
   */
  private void requestStats() {
    if (TransmitionClient.getInstance().isConnected()) {
      TransmitionClient.getInstance().sendMessage("/companion/get_battery_stats", "");
      setProgressVisible(true);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          setProgressVisible(false);
        }
      }, 2000);
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.software_tv) {
      pager.setCurrentItem(0);
    } else if (id == R.id.hardware_tv) {
      pager.setCurrentItem(1);
    }
  }

  /**
   * Holds the activity weakly, so queued messages do not keep it reachable, and ignores messages
   * once the activity is gone or destroyed. Message 0 carries cached data and triggers a request.
   * Message 1 carries a fresh result, or null after an error.
   */
  static class UsageHandler extends Handler {
    private WeakReference<BatteryUsageActivity> activityRef;

    public UsageHandler(BatteryUsageActivity activity) {
      activityRef = new WeakReference<BatteryUsageActivity>(activity);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      BatteryUsageActivity activity = activityRef.get();
      if (activity == null || activity.destroyed) {
        return;
      }
      Logger2.d("BatteryUsageActivity", " msg.what = %d, data: %s", msg.what,
          JsonParser.toJson(msg.obj));

      switch (msg.what) {
      case 0: {
        activity.dispatchStats((Map<Integer, List<BatteryUsageInfo>>) msg.obj);
        activity.requestStats();
        break;
      }
      case 1:
        activity.setProgressVisible(false);
        activity.dispatchStats((Map<Integer, List<BatteryUsageInfo>>) msg.obj);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Two fixed pages at positions 0 and 1, whose fragments receive the map entries with those same
   * keys.
   */
  class UsagePagerAdapter extends FragmentPagerAdapter {

    private List<BatteryUsageFragment> fragments = new ArrayList<BatteryUsageFragment>();

    public UsagePagerAdapter() {
      super(getSupportFragmentManager());
      fragments.add(BatteryUsageFragment.newInstance(0));
      fragments.add(BatteryUsageFragment.newInstance(1));
    }

    @Override
    public Fragment getItem(int position) {
      if (position < fragments.size()) {
        return fragments.get(position);
      }
      throw new IllegalArgumentException("IndexOutOfBounds when getItem!");
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The superclass may hand back a fragment the fragment manager already holds instead of
      // calling getItem. Storing it keeps getItem pointing at the instance on screen.
      Object item = super.instantiateItem(container, position);
      if (item instanceof BatteryUsageFragment) {
        fragments.set(position, (BatteryUsageFragment) item);
      }
      return item;
    }

    @Override
    public int getCount() {
      return 2;
    }
  }

  @Override
  public void onLoadError() {
    Logger2.d("BatteryUsageActivity", "onLoadError");
    Message.obtain(handler, 1, 1, 0).sendToTarget();
  }

  @Override
  public void onLoadSuccess(final WearBatteryStatsProtos.WearBatteryStats stats) {
    Logger2.d("BatteryUsageActivity", "onLoadSuccess");
    showCurve(stats);
    Message.obtain(handler, 1, 0, 0, BatteryUsageInfo.toGroups(stats)).
            sendToTarget();
  }
}
