/*
 * Shows the user's stored health profile and a PII switch. It reads each value from
 * AccountPrefsStore and formats height and weight through the current UnitSystem. Row taps and
 * switch toggles go to a HealthInfoPresenter, which reports back through showModifyResult. Two
 * preference listeners keep the screen current: the activity, registered on AccountPrefsStore,
 * redraws the one row whose key changed, while unitPrefListener redraws everything when the units
 * preference changes. The activity closes at once when no account id is stored, and onDestroy
 * releases the presenter and drops both registrations.
 */
package com.torsazo.companion.profile.healthinfomodify;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.assistant.account.AccountConstant;
import com.torsazo.companion.unit.UnitPolicy;

import speech.sdk.AccountPrefsStore;
import speech.sdk.BaseSettingsActivity;
import speech.sdk.DateFormatUtils;
import speech.sdk.HealthInfoContract;
import speech.sdk.HealthInfoPresenter;
import speech.sdk.HourRangeFormatter;
import speech.sdk.R;
import speech.sdk.RegionUtils;
import speech.sdk.SettingsHelper;
import speech.sdk.UnitSystem;

public class HealthInfoActivity extends BaseSettingsActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
    HealthInfoContract.View {

  /**
   * A units change alters how height and weight are formatted, so every row is redrawn and
   * unitPolicy is fetched again.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener unitPrefListener =
      new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
          if ("units".equals(key)) {
            refreshAll();
          }
        }
      };

  private HealthInfoContract.Presenter presenter;

  private TextView genderText;
  private TextView birthdayText;
  private TextView heightText;
  private TextView weightText;
  private TextView stepGoalText;
  private TextView activeHourGoalText;
  private TextView unitText;
  private SwitchCompat piiSwitch;
  private UnitSystem unitPolicy;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_health_detail_info);
    initViews();
    initPresenter();
  }

  private void initViews() {
    setTitle(R.string.Health_information);
    genderText = (TextView) findViewById(R.id.gender_tv);
    birthdayText = (TextView) findViewById(R.id.birthday_tv);
    heightText = (TextView) findViewById(R.id.height_tv);
    weightText = (TextView) findViewById(R.id.weight_tv);
    stepGoalText = (TextView) findViewById(R.id.step_goal_tv);
    activeHourGoalText = (TextView) findViewById(R.id.active_hour_goal_tv);
    unitText = (TextView) findViewById(R.id.unit_tv);
    piiSwitch = (SwitchCompat) findViewById(R.id.pii_switch);
    // The checked state is set before the change listener is attached, so loading the stored value
    // does not reach the presenter.
    if (AccountPrefsStore.isPiiEnabled()) {
      piiSwitch.setChecked(true);
    } else {
      piiSwitch.setChecked(false);
    }
    piiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The switch stays disabled until a key_pii change arrives in onSharedPreferenceChanged,
        // which blocks further toggles while the presenter handles this one.
        piiSwitch.setEnabled(false);
        presenter.onPiiSwitchChanged(isChecked);
      }
    });
    // The PII information and data-binding rows appear only when RegionUtils reports an overseas
    // region.
    if (RegionUtils.isOversea()) {
      findViewById(R.id.pii_info).setVisibility(View.VISIBLE);
      findViewById(R.id.data_bind).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.pii_info).setVisibility(View.GONE);
      findViewById(R.id.data_bind).setVisibility(View.GONE);
    }

    this.findViewById(R.id.fl_gender).setOnClickListener(this);
    this.findViewById(R.id.fl_birthday).setOnClickListener(this);
    this.findViewById(R.id.fl_height).setOnClickListener(this);
    this.findViewById(R.id.fl_weight).setOnClickListener(this);
    this.findViewById(R.id.fl_step_goal).setOnClickListener(this);
    this.findViewById(R.id.fl_active_hour_goal).setOnClickListener(this);
    this.findViewById(R.id.fl_unit).setOnClickListener(this);
    this.findViewById(R.id.pii_declare).setOnClickListener(this);
    this.findViewById(R.id.data_bind).setOnClickListener(this);
  }

  private void initPresenter() {
    // Registered before the account check, so even on the early finish path the unregister in
    // onDestroy has a matching registration.
    AccountPrefsStore.registerListener(this);
    if (TextUtils.isEmpty(AccountPrefsStore.getAccountId())) {
      // With no account id, presenter stays null and no values are loaded; the null check in
      // onDestroy relies on this.
      finish();
      return;
    }
    presenter = new HealthInfoPresenter(this);
    refreshAll();
    RegionUtils.registerOnSharedPreferenceChangeListener(this, unitPrefListener);
  }

  private void refreshAll() {
    // Must be assigned before refreshHeight and refreshWeight, which read it for their text.
    unitPolicy = UnitPolicy.getUnitSystem();
    refreshActiveHourGoal();
    refreshBirthday();
    refreshGender();
    refreshHeight();
    refreshStepGoal();
    refreshWeight();
    refreshUnit();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (presenter != null) {
      presenter.release();
    }
    AccountPrefsStore.unregisterListener(this);
    if (unitPrefListener != null) {
      RegionUtils.unregisterOnSharedPreferenceChangeListener(this, unitPrefListener);
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.fl_active_hour_goal) {
      presenter.onActiveHourGoalClick();
    } else if (id == R.id.fl_birthday) {
      presenter.onBirthdayClick();
    } else if (id == R.id.fl_gender) {
      presenter.onGenderClick();
    } else if (id == R.id.fl_height) {
      presenter.onHeightClick();
    } else if (id == R.id.fl_step_goal) {
      presenter.onStepGoalClick();
    } else if (id == R.id.fl_weight) {
      presenter.onWeightClick();
    } else if (id == R.id.fl_unit) {
      presenter.onUnitClick();
    } else if (id == R.id.pii_declare) {
      presenter.onPiiDeclareClick();
    } else if (id == R.id.data_bind) {
      presenter.onDataBindClick();
    }
  }

  private void refreshGender() {
    // Gender is stored as an ordinal of AccountConstant.Sex. A value outside that enum's range
    // throws, and any sex other than MALE is shown as female.
    AccountConstant.Sex sex = AccountConstant.Sex.values()[AccountPrefsStore.getGender()];
    genderText.setText(getString(sex == AccountConstant.Sex.MALE ? R.string.label_male : R.string.label_female));
  }

  private void refreshBirthday() {
    String birthday = AccountPrefsStore.getBirthday();
    // An empty birthday leaves the row's existing text unchanged; the step goal, height and weight
    // refreshes do the same for a goal of zero or less and for empty text.
    if (!TextUtils.isEmpty(birthday)) {
      birthdayText.setText(DateFormatUtils.formatDateForDisplay(birthday));
    }
  }

  private void refreshStepGoal() {
    int stepGoal = AccountPrefsStore.getStepGoal();
    if (stepGoal > 0) {
      stepGoalText.setText(getString(R.string.step_des, stepGoal));
    }
  }

  private void refreshUnit() {
    SettingsHelper helper = SettingsHelper.getInstance();
    String unitSystem = helper.getUnitSystem(this);
    String metric = getString(R.string.label_unit_metric);
    // Only the exact string imperial selects the imperial label; any other value, null included,
    // shows metric.
    String unitName = "imperial".equals(unitSystem)
                          ? getString(R.string.label_unit_imperial) : metric;
    unitText.setText(unitName);
  }

  private void refreshHeight() {
    String height = unitPolicy.getHeightText();
    if (!TextUtils.isEmpty(height)) {
      heightText.setText(height);
    }
  }

  private void refreshWeight() {
    String weight = unitPolicy.getWeightText();
    if (!TextUtils.isEmpty(weight)) {
      weightText.setText(weight);
    }
  }

  private void refreshActiveHourGoal() {
    int startHour = AccountPrefsStore.getActiveHourStart();
    activeHourGoalText.setText(HourRangeFormatter.formatHourRange(this, startHour));
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Each profile key redraws only its own row; the units key is handled by unitPrefListener, not
    // here.
    if ("key_sex".equals(key)) {
      refreshGender();
    } else if ("key_birthday".equals(key)) {
      refreshBirthday();
    } else if ("key_weight".equals(key)) {
      refreshWeight();
    } else if ("key_health_hour_start".equals(key)) {
      refreshActiveHourGoal();
    } else if ("key_height".equals(key)) {
      refreshHeight();
    } else if ("key_step_goal".equals(key)) {
      refreshStepGoal();
    } else if ("key_pii".equals(key)) {
      // Re-enables the switch that onCheckedChanged disabled once the stored PII value has
      // changed.
      piiSwitch.setEnabled(true);
    }
  }

  @Override
  public void showModifyResult(boolean success) {
    Toast.makeText(this, success ? R.string.modify_success : R.string.modify_failure, Toast.LENGTH_SHORT)
        .show();
  }
}
