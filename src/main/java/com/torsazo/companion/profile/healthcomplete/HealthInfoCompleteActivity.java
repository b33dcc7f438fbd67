/*
 * Runs a five-page setup wizard in which the user steps through gender, birthday, height, weight
 * and step-goal fragments. The fragments call back through ProfileStepListener. nextStep and
 * previousStep move one shared page index and dim the page being left. saveField writes each
 * entered value straight into AccountPrefsStore and records whether a health value changed. On the
 * last page, nextStep uploads the stored account info if anything changed, then finishFlow starts
 * an optional follow-up intent from the caller and closes the activity.
 */
package com.torsazo.companion.profile.healthcomplete;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.widget.TextView;

import com.torsazo.companion.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.AccountInfo;
import speech.sdk.AccountPrefsStore;
import speech.sdk.BaseActivity;
import speech.sdk.BirthdayPickerFragment;
import speech.sdk.GenderFragment;
import speech.sdk.HealthInfoUpdater;
import speech.sdk.HeightFragment;
import speech.sdk.ProfileStepListener;
import speech.sdk.R;
import speech.sdk.StepGoalFragment;
import speech.sdk.WeightFragment;

public class HealthInfoCompleteActivity extends BaseActivity implements ProfileStepListener {

  /**
   * Pages in display order; the adapter count and every bounds check in the step methods read its
   * size, so adding a fragment here lengthens the wizard.
   */
  private List<Fragment> fragments = new ArrayList<>();
  private List<String> titles = new ArrayList<>();
  private CustomViewPager viewPager;
  private TextView titleView;
  private int currentPage = 0;
  private HealthInfoUpdater dataSaver;

  /**
   * Set by saveField for steps 1 to 4 only; decides whether saveData runs when the wizard ends.
   */
  private boolean hasChanges;

  public static interface ValueListener {
    void onValueChanged(String content);
  }

  private List<ValueListener> listeners = new ArrayList<>();
  private Intent followIntent;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.health_activity_profile);
    hideToolBar();
    initData();
    initViews();
  }

  public void initData() {
    fragments.add(new GenderFragment());
    fragments.add(new BirthdayPickerFragment());
    fragments.add(new HeightFragment());
    fragments.add(new WeightFragment());
    fragments.add(new StepGoalFragment());
    titles.add(getResources().getString(R.string.your_gender));
    titles.add(getResources().getString(R.string.birthday));
    titles.add(getResources().getString(R.string.label_height));
    titles.add(getResources().getString(R.string.label_weight));
    titles.add(getResources().getString(R.string.label_step_goal));
    if (getIntent() != null) {
      // Optional intent to start after the wizard finishes; stays null if the extra is absent.
      followIntent = getIntent().getParcelableExtra("follow_intent");
    }
  }

  public void initViews() {
    viewPager = (CustomViewPager) findViewById(R.id.viewpager);
    titleView = (TextView) findViewById(R.id.title);
    titleView.setText(getResources().getString(R.string.personal_info));
    viewPager.setAdapter(new InfoPagerAdapter(getSupportFragmentManager()));
    viewPager.setScanScroll(false);
    viewPager.setCurrentItem(0);
    // saveData uses this updater, so initViews must have run before the final nextStep call.
    dataSaver = new HealthInfoUpdater(getApplicationContext());
  }

  private void saveData() {
    // Reads the account info back from the same store that saveField writes each value to, then
    // hands it to the updater.
    AccountInfo accountInfo = AccountPrefsStore.getAccountInfo();
    dataSaver.updateHealthInfo(accountInfo);
  }

  class InfoPagerAdapter extends FragmentStatePagerAdapter {

    public InfoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
      return fragments.get(position);
    }
  }

  /**
   * Dims the page being left and brightens the next one. It must run before currentPage is
   * incremented because it reads the old index. On the last page (index 4 of 5) it does nothing.
   */
  public void updateAlphaForward() {
    if (currentPage < fragments.size() - 1) {
      fragments.get(currentPage).getView().setAlpha(0.3f);
      fragments.get(currentPage + 1).getView().setAlpha(1.0f);
    }
  }

  public void updateAlphaBackward() {
    if (currentPage < fragments.size() && currentPage > 0) {
      fragments.get(currentPage).getView().setAlpha(0.3f);
      fragments.get(currentPage - 1).getView().setAlpha(1.0f);
    }
    // Going back from the third page (index 2) also dims the first page; the null check covers
    // that page's view not existing at that moment.
    if (currentPage == 2 && fragments.get(0).getView() != null) {
      fragments.get(0).getView().setAlpha(0.3f);
    }
  }

  @Override
  public void nextStep() {
    // Example with five pages: from index 3 this moves to 4; from index 4 it takes the else branch
    // and ends the wizard.
    if (currentPage < fragments.size() - 1) {
      updateAlphaForward();
      viewPager.setCurrentItem(++currentPage, true);
    } else {
      if (hasChanges) {
        saveData();
      }
      // Runs whether or not anything was saved, so the follow intent is started even when nothing
      // changed.
      finishFlow();
    }
  }

  @Override
  public void previousStep() {
    if (currentPage > 0 && currentPage < fragments.size()) {
      updateAlphaBackward();
      viewPager.setCurrentItem(--currentPage, true);
    }
  }

  // The step number tells which profile value is being stored; the step goal does not count as a change.
  @Override
  public void saveField(int step, String field) {
    // Steps 3 and 5 parse the text as an int, so a non-numeric field makes Integer.parseInt throw;
    // other step numbers are ignored.
    switch (step) {
      case 1:
        hasChanges = true;
        AccountPrefsStore.setHeight(field);
        break;
      case 2:
        hasChanges = true;
        AccountPrefsStore.setWeight(field);
        break;
      case 3:
        hasChanges = true;
        AccountPrefsStore.setGender(Integer.parseInt(field));
        break;
      case 4:
        hasChanges = true;
        AccountPrefsStore.setBirthday(field);
        break;
      case 5:
        AccountPrefsStore.setStepGoal(Integer.parseInt(field));
        break;
      default:
        break;
    }
  }

  public void addListener(ValueListener listener) {
    if (listener != null && listeners != null) {
      listeners.add(listener);
    }
  }

  public void removeListener(ValueListener listener) {
    if (listener != null && listeners != null && listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }

  /**
   * Walks the list by index, skips null entries and passes the same content string to each
   * listener.
   */
  public void notifyListeners(String content) {
    if (listeners != null && listeners.size() > 0) {
      for (int i = 0; i < listeners.size(); i++) {
        ValueListener l = listeners.get(i);
        if (l != null) {
          l.onValueChanged(content);
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (listeners != null && listeners.size() > 0) {
      listeners.clear();
    }
  }

  public void finishFlow() {
    if (followIntent != null) {
      startActivity(followIntent);
    }
    finish();
  }
}
