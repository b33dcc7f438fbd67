/*
 * Shows and edits the user's profile (birthday, sex, height, weight) with imperial pickers, plus a
 * daily step goal and an active-hour start. Each row opens a picker dialog. The dialog first fills
 * label arrays, then sets up the pickers from stored values, and its finish button maps the picker
 * index back to a value. Profile edits go into the in-memory accountInfo and set profileChanged;
 * pressing back sends them through syncAccountInfo. Step goal and active-hour start skip that
 * path: they are written straight to healthStore and pushed through DataSyncService, and only
 * while TransmitionClient reports a connection.
 */
package com.torsazo.companion.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.account.network.api.ResponseBean;
import com.torsazo.assistant.account.AccountConstant;
import com.torsazo.companion.unit.IUnitPolicy;
import com.torsazo.companion.view.numberpicker.NumberPicker;
import com.torsazo.health.companion.DataSyncService;
import com.torsazo.watch.TransmitionClient;

import mms.UnitConverter;
import speech.sdk.AccountPrefs;
import speech.sdk.AccountRequests;
import speech.sdk.ApiCallbacks;
import speech.sdk.BaseActivity;
import speech.sdk.DateFormatUtils;
import speech.sdk.GoogleFitSync;
import speech.sdk.Logger;
import speech.sdk.SharedPrefs;

public class ProfileDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView birthdayView, genderView, heightView, weightView;
    private TextView stepGoalView;
    private TextView activeHourGoalView;
    /**
     * Holds the normal value colors taken from the weight view. The show methods put them back
     * whenever a real value replaces a hint that was drawn in hint_text color.
     */
    private ColorStateList valueTextColors;
    /**
     * Loaded once in loadAccount and edited in place by the birthday, sex, height and weight
     * dialogs. syncAccountInfo sends this same object.
     */
    private AccountInfo accountInfo;
    /**
     * Converts stored height and weight to and from feet, inches and pounds. It is assigned only
     * on the imperial path of onCreate.
     */
    private UnitConverter unitPolicy;
    /**
     * Set to true by the four profile dialogs only when the picked value differs from the stored
     * one. It decides whether saveIfChanged sends anything.
     */
    private boolean profileChanged;
    /**
     * Source of the account info, step goal and active-hour start. The step and active-hour
     * dialogs write to it directly.
     */
    private AccountPrefs healthStore;
    /**
     * Picker labels built by initBirthdayOptions. Label index i is the picker value i, so index 0
     * is year 1900, month 1 and day 1.
     */
    private String[] yearNames, monthNames, dayNames;

    /**
     * Labels built by initPickerOptions (999 for feet and inches, 998 for weight). They must exist
     * before the matching setup method passes them to a picker.
     */
    private String[] feetNames, inchNames, weightNames;
    private String[] stepGoalNames;
    private String[] activeHourNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_detail);
        // A missing preference counts as imperial. With "metric" the metric screen is started and
        // this one finishes, so unitPolicy, the views and accountInfo are never set on that path.
        if (SharedPrefs.getStringPreference(this, "settings", "units", "imperial")
                .equals("metric")) {
            startActivity(new Intent(this, ProfileDetailMetricActivity.class));
            finish();
        } else {
            unitPolicy = IUnitPolicy.getPolicy();
            initViews();
            loadAccount();
        }
    }

    @Override
    public void onBackPressed() {
        // Starts the profile request before the activity finishes. The request's callbacks use
        // this activity as their context for the store and the failure toast.
        saveIfChanged();
        super.onBackPressed();
    }

    private void initViews() {
        setTitle(R.string.health_info);
        birthdayView = (TextView) findViewById(R.id.birthday);
        genderView = (TextView) findViewById(R.id.gender);
        weightView = (TextView) findViewById(R.id.weight);
        // Read before showAccountInfo runs, while the weight view still has its layout colors and
        // has not been switched to hint_text.
        valueTextColors = weightView.getTextColors();
        heightView = (TextView) findViewById(R.id.height);
        stepGoalView = (TextView) findViewById(R.id.step_goal);
        activeHourGoalView = (TextView) findViewById(R.id.active_hour_goal);
        // Each row container is routed to the id switch in onClick.
        findViewById(R.id.ll_birthday).setOnClickListener(this);
        findViewById(R.id.ll_gender).setOnClickListener(this);
        findViewById(R.id.ll_weight).setOnClickListener(this);
        findViewById(R.id.ll_height).setOnClickListener(this);
        findViewById(R.id.ll_step_goal).setOnClickListener(this);
        findViewById(R.id.ll_active_hour_goal).setOnClickListener(this);
    }

    private void loadAccount() {
        healthStore = AccountPrefs.getInstance(getApplicationContext());
        // Rendering needs both healthStore and accountInfo, so this must run after initViews has
        // bound the views.
        accountInfo = healthStore.getAccountInfo();
        showAccountInfo(accountInfo);
    }

    private void saveIfChanged() {
        if (profileChanged) {
            syncAccountInfo();
        }
    }

    private void showAccountInfo(AccountInfo accountInfo) {
        showBirthday(accountInfo);
        showSex(accountInfo);
        showWeight(accountInfo);
        showHeight(accountInfo);
        showStepGoal();
        showActiveHourGoal();
    }

    private void showWeight(AccountInfo accountInfo) {
        // An empty string from the policy means no weight is set, which shows the choose-weight
        // hint instead.
        String textHolder = unitPolicy.getWeightText(accountInfo);
        Logger.debug("重量:kg" + textHolder + "pound:" + textHolder);
        if (!TextUtils.isEmpty(textHolder)) {
            weightView.setText(textHolder);
            weightView.setTextColor(valueTextColors);
        } else {
            weightView.setText(R.string.choose_weight_tips);
            weightView.setTextColor(getResources().getColor(R.color.hint_text));
        }
    }

    private void showHeight(AccountInfo accountInfo) {
        String feet = unitPolicy.getHeightText(accountInfo);
        if (!TextUtils.isEmpty(feet)) {
            heightView.setText(feet);
            heightView.setTextColor(valueTextColors);
        } else {
            heightView.setText(R.string.choose_height_tips);
            heightView.setTextColor(getResources().getColor(R.color.hint_text));
        }
    }

    private void showStepGoal() {
        int stepGoal = healthStore.getStepGoal();
        // A goal of zero or less is treated as unset and shows the hint.
        if (stepGoal > 0) {
            stepGoalView.setText(stepGoal + getString(R.string.step));
            stepGoalView.setTextColor(valueTextColors);
        } else {
            stepGoalView.setText(R.string.choose_step_goal);
            stepGoalView.setTextColor(getResources().getColor(R.color.hint_text));
        }
    }

    private void showBirthday(AccountInfo accountInfo) {
        // An empty birthday leaves the view's layout text unchanged; there is no hint branch here.
        String birthday = accountInfo.getBirthday();
        if (!TextUtils.isEmpty(birthday)) {
            birthdayView.setText(DateFormatUtils.formatDateForDisplay(birthday));
        }
    }

    private void showSex(AccountInfo accountInfo) {
        // The stored sex is used directly as an index into Sex.values(), so it must be a valid
        // ordinal. Any value other than MALE shows the female label.
        AccountConstant.Sex sex = AccountConstant.Sex.values()[accountInfo.getSex()];
        genderView.setText(sex == AccountConstant.Sex.MALE ? getString(R.string.label_male) : getString(R.string.label_female));
    }

    /**
     * Builds the stored birthday form with no zero padding, e.g. (1989, 3, 7) gives "1989.3.7".
     * setupBirthdayPickers splits this same dot form, and the change check compares against it as
     * a string.
     */
    private String formatBirthday(int year, int month, int day) {
        return year + "." + month + "." + day;
    }

    private void showBirthdayDialog() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.NPWidget_NumberPicker);
        // Inflating through the themed context gives the pickers the NPWidget_NumberPicker style.
        final View mutiPickerview = LayoutInflater.from(this).cloneInContext(ctw).inflate(R.layout.dialog_birthday_chooser, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(mutiPickerview).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        ImageView iv_close = (ImageView) mutiPickerview.findViewById(R.id.close_card);
        Button finish = (Button) mutiPickerview.findViewById(R.id.finish_birth_btn);
        // picker ids come back in the order the date parts are shown
        final int[] ids = DateFormatUtils.reorderDateParts(
                new int[]{R.id.year_picker, R.id.month_picker, R.id.day_picker});
        final NumberPicker yearPicker = (NumberPicker) mutiPickerview.findViewById(ids[0]);
        final NumberPicker monthPicker = (NumberPicker) mutiPickerview.findViewById(ids[1]);
        final NumberPicker dayPicker = (NumberPicker) mutiPickerview.findViewById(ids[2]);
        // Must run before setupBirthdayPickers, because the year picker's maximum comes from
        // yearNames.length.
        initBirthdayOptions();
        setupBirthdayPickers(yearPicker, monthPicker, dayPicker);

        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns the zero-based indexes into real values: year index 89, month 2 and day 6
                // give 1989.3.7.
                int year = yearPicker.getValue() + 1900;
                int month = monthPicker.getValue() + 1;
                int day = dayPicker.getValue() + 1;
                String birthday = formatBirthday(year, month, day);
                // The profile is flagged only when the new string differs, so confirming an
                // unchanged date triggers no sync.
                if (!birthday.equals(accountInfo.getBirthday())) {
                    accountInfo.setBirthday(birthday);
                    showBirthday(accountInfo);
                    profileChanged = true;
                }
                dialog.dismiss();
            }
        });
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void initBirthdayOptions() {
        Time currentTime = new Time();
        currentTime.setToNow();
        // Builds the years 1900 through the current year inclusive, so a current year Y gives Y −
        // 1899 labels and the last index is Y − 1900.
        yearNames = new String[currentTime.year - 1900 + 1];
        for (int i = 1900; i <= currentTime.year; i++) {
            yearNames[i - 1900] = "" + i;
        }

        monthNames = getResources().getStringArray(R.array.months);
        // Always builds 31 day labels. linkDayPickerToMonthYear receives this array with the
        // pickers.
        dayNames = new String[31];
        for (int i = 0; i < 31; i++) {
            dayNames[i] = "" + (i + 1);
        }
    }

    public void setupBirthdayPickers(NumberPicker yearPicker, NumberPicker monthPicker,
                                     NumberPicker dayPicker) {
        // Expects "year.month.day". A part that is not a number throws NumberFormatException;
        // parts parsed before it keep their values and the rest keep the 1989/1/1 defaults.
        String[] birthday = accountInfo.getBirthday().split("\\.");
        int year = 1989;
        int month = 1;
        int day = 1;
        try {
            year = Integer.parseInt(birthday[0]);
            month = Integer.parseInt(birthday[1]);
            day = Integer.parseInt(birthday[2]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        yearPicker.setPickerDividerColor(Color.GRAY);
        monthPicker.setPickerDividerColor(Color.GRAY);
        dayPicker.setPickerDividerColor(Color.GRAY);

        // The year maximum tracks yearNames, so the last index is the current year.
        yearPicker.setMaxValue(yearNames.length - 1);
        monthPicker.setMaxValue(11);
        dayPicker.setMaxValue(30);

        yearPicker.setMinValue(0);
        // Year picker value is the offset from 1900, the reverse of the +1900 in the finish
        // handler.
        yearPicker.setValue(year - 1900);

        monthPicker.setValue(month - 1);
        dayPicker.setValue(day - 1);

        monthPicker.setMinValue(0);
        dayPicker.setMinValue(0);

        // Labels line up with indexes, so each picker shows the real year, month name and day
        // number.
        yearPicker.setDisplayedValues(yearNames);
        monthPicker.setDisplayedValues(monthNames);
        dayPicker.setDisplayedValues(dayNames);

        DateFormatUtils.linkDayPickerToMonthYear(yearPicker, monthPicker, dayPicker, dayNames);
    }

    /**
     * The foot picker's minimum is 1, so its value is the number of feet itself: value 5 shows the
     * label at feetNames[4], which is 5'. Inches run 0 to 11.
     */
    public void setupHeightPickers(NumberPicker footPicker, NumberPicker inchPicker) {
        footPicker.setPickerDividerColor(Color.GRAY);
        inchPicker.setPickerDividerColor(Color.GRAY);

        footPicker.setMaxValue(8);
        footPicker.setMinValue(1);

        inchPicker.setMaxValue(11);
        inchPicker.setMinValue(0);

        // The policy returns {feet, inches} for the stored height; index 0 is feet and index 1 is
        // inches.
        footPicker.setValue(unitPolicy.getFeetAndInches(accountInfo)[0]);
        inchPicker.setValue(unitPolicy.getFeetAndInches(accountInfo)[1]);

        // feetNames and inchNames must already be built by initPickerOptions(999).
        footPicker.setDisplayedValues(feetNames);
        inchPicker.setDisplayedValues(inchNames);
    }

    /**
     * The type codes match initPickerOptions: 998 is weight, 997 is step goal and 1000 is active
     * hour. Height (999) uses setupHeightPickers instead, and any other code leaves the picker
     * untouched.
     */
    public void setupPicker(NumberPicker weightPicker, int type) {
        switch (type) {
            case 998:
                // Index = pounds − 30 over the range 0 to 420, which covers 30 to 450 lbs. For
                // example, 150 lbs gives index 120.
                int value = unitPolicy.getWeightInPounds(accountInfo);
                weightPicker.setMinValue(0);
                weightPicker.setMaxValue(420);
                weightPicker.setValue(value - 30);
                weightPicker.setDisplayedValues(weightNames);
                weightPicker.setPickerDividerColor(Color.GRAY);
                break;
            case 997:
                int stepGoal = healthStore.getStepGoal();
                weightPicker.setMaxValue(15);
                weightPicker.setMinValue(0);
                weightPicker.setDisplayedValues(stepGoalNames);
                // index 0 stands for 5000 steps
                weightPicker.setValue((stepGoal - 8000) / 1000 + 3);
                weightPicker.setPickerDividerColor(Color.GRAY);
                break;
            case 1000:
                weightPicker.setDisplayedValues(activeHourNames);
                weightPicker.setMinValue(0);
                weightPicker.setMaxValue(activeHourNames.length - 1);
                // The index equals the start hour, from 0 to 12, matching the 13 activeHourNames
                // labels.
                weightPicker.setValue(healthStore.getActiveHourStart());
                break;
            default:
                break;
        }
    }

    private void syncAccountInfo() {
        // accountInfo is already edited in memory at this point. The store takes it
        // only on a successful response; on a failure or error nothing is saved, and the user is
        // told.
        AccountRequests.sendAccount(this, accountInfo, new ApiCallbacks.Callback2() {
            @Override
            public void onResponse(Object response, boolean isFromCache) {
                // The callback hands over a plain Object, which is cast to ResponseBean here.
                handleResponse((ResponseBean) response, isFromCache);
            }

            public void handleResponse(ResponseBean responseBean, boolean isFromCache){
                if (responseBean.isSuccess()) {
                    // Saves the in-memory accountInfo that holds all the edits made on this
                    // screen.
                    AccountPrefs.getInstance(ProfileDetailActivity.this).setAccountInfo(accountInfo);
                } else {
                    // A non-success response goes through onError with a null VolleyError, so a
                    // server failure and a network error show the same toast.
                    onError(null, isFromCache);
                }
            }

            @Override
            public void onError(VolleyError volleyError, boolean isFromCache) {
                Toast.makeText(ProfileDetailActivity.this, R.string.modify_failure,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showSexDialog() {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_sex_chooser,
                null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(content).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        final RadioButton maleButton = (RadioButton) content.findViewById(R.id.radio_btn_male);
        final RadioButton femaleButton = (RadioButton) content.findViewById(R.id.radio_btn_female);

        // Pre-checks the radio button that matches the stored ordinal. Any other stored value
        // leaves both unchecked.
        if (AccountConstant.Sex.MALE.ordinal() == accountInfo.getSex()) {
            maleButton.setChecked(true);
        } else if (AccountConstant.Sex.FEMALE.ordinal() == accountInfo.getSex()) {
            femaleButton.setChecked(true);
        }
        ImageView iv_close = (ImageView) content.findViewById(R.id.close_card);
        Button finish = (Button) content.findViewById(R.id.finish_sex_btn);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // True only when the checked button does not match the stored sex, so
                // re-confirming the current choice just closes the dialog.
                if ((!(maleButton.isChecked() && AccountConstant.Sex.values()[accountInfo.getSex()] == AccountConstant.Sex.MALE))
                        && (!(femaleButton.isChecked() && AccountConstant.Sex.values()[accountInfo.getSex()] == AccountConstant.Sex.FEMALE))) {
                    if (maleButton.isChecked()) {
                        accountInfo.setSex(AccountConstant.Sex.MALE.ordinal());
                    } else {
                        accountInfo.setSex(AccountConstant.Sex.FEMALE.ordinal());
                    }
                    profileChanged = true;
                    showSex(accountInfo);
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showHeightDialog() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.NPWidget_NumberPicker);
        final View mutiPickerview = LayoutInflater.from(this).cloneInContext(ctw).inflate(R.layout.dialog_height_chooser, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(mutiPickerview).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        ImageView iv_close = (ImageView) mutiPickerview.findViewById(R.id.close_card);
        Button finish = (Button) mutiPickerview.findViewById(R.id.finish_height_btn);
        final NumberPicker footPicker = (NumberPicker) mutiPickerview.findViewById(R.id.foot_picker);
        final NumberPicker inchPicker = (NumberPicker) mutiPickerview.findViewById(R.id.inch_picker);
        // Builds feetNames and inchNames before setupHeightPickers hands them to the pickers.
        initPickerOptions(999);
        setupHeightPickers(footPicker, inchPicker);

        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are real units, since the foot picker starts at 1 and the inch
                // picker at 0.
                int feet = footPicker.getValue();
                int inch = inchPicker.getValue();
                // The policy converts feet and inches to the stored height string. A string
                // comparison then decides whether anything changed.
                String height = unitPolicy.toHeight(feet, inch);
                if (!height.equals(accountInfo.getHeight())) {
                    accountInfo.setHeight(height);
                    showHeight(accountInfo);
                    profileChanged = true;
                }
                dialog.dismiss();
            }
        });

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds the index-aligned label arrays for one picker type. Each array is rebuilt every time
     * its dialog opens.
     */
    public void initPickerOptions(int type) {
        switch (type) {
            case 998:
                // 450 − 30 + 1 = 421 labels, so weightNames[120] is "150lbs".
                weightNames = new String[421];
                for (int i = 30; i <= 450; i++) {
                    weightNames[i - 30] = i + "lbs";
                }
                break;
            case 997:
                // i from 5 to 20 gives 16 labels, 5000 to 20000 steps in steps of 1000, matching
                // the picker maximum of 15.
                stepGoalNames = new String[16];
                for (int i = 5; i <= 20; i++) {
                    stepGoalNames[i - 5] = i * 1000 + getString(R.string.step);
                }
                break;
            case 999:
                feetNames = new String[8];
                for (int i = 1; i <= 8; i++) {
                    // Label index i − 1 holds i feet, because the foot picker's values run from 1
                    // to 8.
                    feetNames[i - 1] = i + "\'";
                }
                inchNames = new String[12];
                for (int i = 0; i <= 11; i++) {
                    inchNames[i + 0] = i + "\'\'";
                }
                break;
            case 1000:
                this.activeHourNames = new String[13];
                String formottter = getString(R.string.start_end_hour_formatter);
                for (int i = 0; i <= 12; i++) {
                    // Each label shows a start hour i and an end hour i + 11. Index 9 gives 9 and
                    // 20, and the last index, 12, gives 12 and 23.
                    activeHourNames[i] = String.format(formottter, i, i + 11);
                }
            default:
                break;
        }
    }

    private void showWeightDialog() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.NPWidget_NumberPicker);
        final View mutiPickerview = LayoutInflater.from(this).cloneInContext(ctw).inflate(R.layout.dialog_other_chooser, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(mutiPickerview).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        ImageView iv_close = (ImageView) mutiPickerview.findViewById(R.id.close_card);
        Button finish = (Button) mutiPickerview.findViewById(R.id.finish_btn);
        // The generic chooser layout is shared with the step-goal dialog; only the title text
        // differs.
        TextView title = (TextView) mutiPickerview.findViewById(R.id.title_other);
        title.setText(getResources().getString(R.string.label_weight));
        final NumberPicker chooser = (NumberPicker) mutiPickerview.findViewById(R.id.number_picker);
        initPickerOptions(998);
        setupPicker(chooser, 998);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index + 30 gives pounds, e.g. index 120 is 150 lbs. It is compared with the
                // policy's pound value for the stored weight.
                int weight = chooser.getValue() + 30;
                if (weight != unitPolicy.getWeightInPounds(accountInfo)) {
                    // The stored weight is set first, so the value sent to Google Fit is the
                    // converted stored string parsed as a float. getWeight must therefore hold a
                    // decimal number.
                    accountInfo.setWeight(unitPolicy.toWeight(weight));
                    GoogleFitSync.saveFitValue(ProfileDetailActivity.this, "weight",
                            Float.parseFloat(accountInfo.getWeight()));
                    showWeight(accountInfo);
                    profileChanged = true;
                }
                dialog.dismiss();
            }
        });
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showStepGoalDialog() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.NPWidget_NumberPicker);
        final View mutiPickerview = LayoutInflater.from(this).cloneInContext(ctw).inflate(R.layout.dialog_other_chooser, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(mutiPickerview).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        ImageView iv_close = (ImageView) mutiPickerview.findViewById(R.id.close_card);
        Button finish = (Button) mutiPickerview.findViewById(R.id.finish_btn);
        TextView title = (TextView) mutiPickerview.findViewById(R.id.title_other);
        title.setText(getResources().getString(R.string.label_step_goal));

        final NumberPicker chooser = (NumberPicker) mutiPickerview.findViewById(R.id.number_picker);
        initPickerOptions(997);
        setupPicker(chooser, 997);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index i means (i + 5) × 1000 steps, so index 5 is 10000.
                int stepGoal = (chooser.getValue() + 5) * 1000;
                if (stepGoal != healthStore.getStepGoal()) {
                    // The connection is checked again at confirm time. If it is down, nothing is
                    // stored and the user sees a failure toast.
                    boolean isConnected = TransmitionClient.getInstance().isConnected();
                    if (isConnected) {
                        // Stored locally and shown first, then sent to DataSyncService as the
                        // cmd_set_step_goal command with the value extra. This does not touch
                        // profileChanged.
                        healthStore.setStepGoal(stepGoal);
                        showStepGoal();
                        final Intent intent = new Intent(ProfileDetailActivity.this, DataSyncService.class);
                        intent.putExtra("cmd", "cmd_set_step_goal");
                        intent.putExtra("value", stepGoal);
                        ProfileDetailActivity.this.startService(intent);
                    } else {
                        Toast.makeText(ProfileDetailActivity.this,
                                R.string.set_step_goal_failed, Toast.LENGTH_LONG).show();
                    }
                }
                dialog.dismiss();
            }
        });
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * There is no unset branch: the start hour and start + 11 are always shown, formatted the same
     * way as the picker labels.
     */
    private void showActiveHourGoal() {
        int activeHourStart = healthStore.getActiveHourStart();
        String activeHourStartText = getString(R.string.start_end_hour_formatter);
        activeHourGoalView.setText(String.format(activeHourStartText,
                activeHourStart, activeHourStart + 11));
    }

    private void showActiveHourDialog() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.NPWidget_NumberPicker);
        final View mutiPickerview = LayoutInflater.from(this).cloneInContext(ctw).inflate(R.layout.dialog_active_hour_chooser, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(mutiPickerview).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        ImageView iv_close = (ImageView) mutiPickerview.findViewById(R.id.close_card);
        Button finish = (Button) mutiPickerview.findViewById(R.id.finish_btn);
        TextView title = (TextView) mutiPickerview.findViewById(R.id.title_other);
        title.setText(getResources().getString(R.string.label_active_hour_start));

        final NumberPicker chooser = (NumberPicker) mutiPickerview.findViewById(R.id.number_picker);
        initPickerOptions(1000);
        setupPicker(chooser, 1000);

        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker index is the start hour itself, from 0 to 12.
                int activeHourStart = chooser.getValue();
                 if (activeHourStart != healthStore.getActiveHourStart()) {
                    boolean isConnected = TransmitionClient.getInstance().isConnected();
                    if (isConnected) {
                        // Saved locally, shown, and then pushed to the watch through
                        // DataSyncService, only while connected. Otherwise only the failure toast
                        // appears.
                        healthStore.setActiveHourStart(activeHourStart);
                        showActiveHourGoal();
                        DataSyncService.startSetActiveHourStart(ProfileDetailActivity.this,
                                activeHourStart);
                    } else {
                        Toast.makeText(ProfileDetailActivity.this,
                                R.string.set_active_hour_goal_failed, Toast.LENGTH_LONG).show();
                    }
                }
                dialog.dismiss();
            }
        });
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The four profile rows open their dialogs without conditions. The step-goal and
        // active-hour rows open only when TransmitionClient reports a connection, and otherwise
        // show their failure toast.
        switch (view.getId()) {
            case R.id.ll_gender:
                showSexDialog();
                break;
            case R.id.ll_birthday:
                showBirthdayDialog();
                break;
            case R.id.ll_height:
                showHeightDialog();
                break;
            case R.id.ll_weight:
                showWeightDialog();
                break;
            case R.id.ll_step_goal:
                if (TransmitionClient.getInstance().isConnected()) {
                    showStepGoalDialog();
                } else {
                    Toast.makeText(ProfileDetailActivity.this,
                            R.string.set_step_goal_failed, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.ll_active_hour_goal:
                if (TransmitionClient.getInstance().isConnected()) {
                    showActiveHourDialog();
                } else {
                    Toast.makeText(ProfileDetailActivity.this,
                            R.string.set_active_hour_goal_failed, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }
}
