/*
 * Drives a profile screen that shows stored health values and edits them through modal picker
 * dialogs. onCreate loads an AccountInfo from AccountPrefs and fills every row from it; a row
 * click in onClick opens the matching dialog. Each single-picker dialog calls initDisplayedValues
 * and then setupPicker with the same type code, because setupPicker installs the label array that
 * the first call builds. Finish buttons compare the chosen value with the stored one and act only
 * on a difference, raising accountChanged for account fields so that a back press uploads them all
 * at once.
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
import com.torsazo.companion.account.network.api.PoiListResponseBean;
import com.torsazo.companion.account.network.api.PoiSyncRequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;
import com.torsazo.assistant.account.AccountConstant;
import com.torsazo.companion.unit.IUnitPolicy;
import com.torsazo.companion.view.numberpicker.NumberPicker;
import com.torsazo.health.companion.DataSyncService;
import com.torsazo.watch.TransmitionClient;

import java.util.ArrayList;
import java.util.List;

import mms.UnitConverter;
import speech.sdk.AccountPrefs;
import speech.sdk.AccountRequests;
import speech.sdk.ApiCallbacks;
import speech.sdk.BaseActivity;
import speech.sdk.DateFormatUtils;
import speech.sdk.GoogleFitSync;

/**
 * Screen for viewing and editing health profile fields. Birthday, gender, height and weight edit
 * accountInfo in memory and are uploaded together on back press. Step goal and active-hour start
 * are written to the account store and sent on at once, and only while TransmitionClient reports a
 * connection.
 */
public class ProfileDetailMetricActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The weight picker spans values 30 to 200; index 0 shows 30 and index 170 (200 minus 30)
     * shows 200, so a value v sits at index v minus 30, e.g. 70 at index 40.
     */
    private static final int WEIGHT_MAX_VALUE = 200;
    private static final int WEIGHT_MIN_VALUE = 30;
    private static final int WEIGHT_MAX_INDEX = 170;
    private static final int WEIGHT_MIN_INDEX = 0;
    /**
     * The four *_TYPE codes are only switch keys shared by initDisplayedValues and setupPicker to
     * choose which array and range a dialog uses; they need only be distinct from each other.
     */
    private static final int WEIGHT_TYPE = 998;

    /**
     * The height picker has one entry per unit from 70 to 230, 161 entries, and index = height
     * minus 70, e.g. 175 sits at index 105.
     */
    private static final int HEIGHT_MAX_VALUE = 230;
    private static final int HEIGHT_MIN_VALUE = 70;
    private static final int HEIGHT_TYPE = 999;

    /**
     * Step goals are counted in thousands: 5 to 20 gives 16 entries from 5000 to 20000 steps, and
     * index i means (i + 5) * 1000.
     */
    private static final int STEP_GOAL_MAX_VALUE = 20;
    private static final int STEP_GOAL_MIN_VALUE = 5;
    private static final int STEP_GOAL_TYPE = 997;

    private static final int ACTIVE_HOURS_TYPE = 1000;

    /**
     * Edited in place by the birthday, gender, height and weight dialogs; this same object is
     * uploaded and, on a successful response, written back to AccountPrefs.
     */
    private AccountInfo accountInfo;

    /**
     * Picker labels rebuilt each time a dialog opens; initBirthdayPickers and setupPicker read
     * them, so they must be filled before those calls.
     */
    private String[] years;
    private String[] months;
    private String[] days;

    private String[] heightValues;
    private String[] weightValues;
    private String[] stepGoalValues;
    private String[] activeHourValues;

    private UnitConverter unitPolicy;
    private TextView birthdayView, genderView, heightView, weightView, stepGoalView, activeHourGoalView;
    /**
     * Captured from weightView before any hint color is applied, so the refresh methods can
     * restore the layout's normal value color after a row has shown a hint.
     */
    private ColorStateList valueTextColors;

    /**
     * Raised only by the dialogs when they change data; saveChanges reads these flags on back
     * press to decide which uploads to send, so an unchanged screen sends nothing.
     */
    private boolean accountChanged;
    private boolean poiChanged;

    /**
     * Assigned in loadAccountInfo; step goal and active hour start are read and written straight
     * through it, not through accountInfo.
     */
    private AccountPrefs userDataStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_detail);

        // The unit policy converts between accountInfo values and picker numbers or display text;
        // it must be set before loadAccountInfo, whose refresh calls use it.
        unitPolicy = IUnitPolicy.getPolicy();

        initViews();

        // Runs after initViews because refreshViews writes into the TextViews and valueTextColors
        // found there.
        loadAccountInfo();
    }

    @Override
    public void onBackPressed() {
        // Uploads start before super finishes the activity; saveChanges has no other caller, so
        // edits made here reach the server only through a back press.
        saveChanges();

        super.onBackPressed();
    }

    private void initViews() {
        setTitle(R.string.health_info);

        birthdayView = (TextView) findViewById(R.id.birthday);
        genderView = (TextView) findViewById(R.id.gender);
        weightView = (TextView) findViewById(R.id.weight);
        valueTextColors = weightView.getTextColors();
        heightView = (TextView) findViewById(R.id.height);
        stepGoalView = (TextView) findViewById(R.id.step_goal);
        activeHourGoalView = (TextView) findViewById(R.id.active_hour_goal);

        findViewById(R.id.ll_birthday).setOnClickListener(this);
        findViewById(R.id.ll_gender).setOnClickListener(this);
        findViewById(R.id.ll_weight).setOnClickListener(this);
        findViewById(R.id.ll_height).setOnClickListener(this);
        findViewById(R.id.ll_step_goal).setOnClickListener(this);
        findViewById(R.id.ll_active_hour_goal).setOnClickListener(this);
    }

    private void loadAccountInfo() {
        userDataStore = AccountPrefs.getInstance(getApplicationContext());
        accountInfo = userDataStore.getAccountInfo();

        refreshViews(accountInfo);
    }

    private void saveChanges() {
        // The account upload and the POI sync are independent; either, both or neither may run.
        if (accountChanged) {
            uploadAccountInfo();
        }

        if (poiChanged) {
            syncPoiLocations();
        }
    }

    /**
     * The step goal and active hour rows take no argument because they read from userDataStore
     * rather than from the AccountInfo passed in.
     */
    private void refreshViews(AccountInfo ai) {
        refreshBirthdayView(ai);
        refreshGenderView(ai);
        refreshWeightView(ai);
        refreshHeightView(ai);
        refreshStepGoalView();
        refreshActiveHourView();
    }

    private void refreshWeightView(AccountInfo accountInfo) {
        // An empty text from the policy means no weight is set, so the row shows a hint in the
        // hint color; a non-empty text restores the normal colors.
        String weight = unitPolicy.getWeightText(accountInfo);
        if (!TextUtils.isEmpty(weight)) {
            weightView.setText(weight);
            weightView.setTextColor(valueTextColors);
        } else {
            weightView.setText(R.string.choose_weight_tips);
            weightView.setTextColor(getResources().getColor(R.color.hint_text));
        }
    }

    private void refreshHeightView(AccountInfo accountInfo) {
        // Same rule as the weight row: empty text shows the hint, anything else the value in
        // normal colors.
        String height = unitPolicy.getHeightText(accountInfo);
        if (!TextUtils.isEmpty(height)) {
            heightView.setText(height);
            heightView.setTextColor(valueTextColors);
        } else {
            heightView.setText(R.string.choose_height_tips);
            heightView.setTextColor(getResources().getColor(R.color.hint_text));
        }
    }

    private void refreshStepGoalView() {
        // A goal of 0 or less counts as unset; e.g. 8000 shows "8000" followed by the step label.
        int stepGoal = userDataStore.getStepGoal();
        if (stepGoal > 0) {
            stepGoalView.setText(stepGoal + getString(R.string.step));
            stepGoalView.setTextColor(valueTextColors);
        } else {
            stepGoalView.setText(R.string.choose_step_goal);
            stepGoalView.setTextColor(getResources().getColor(R.color.hint_text));
        }
    }

    private void refreshBirthdayView(AccountInfo ai) {
        String birthday = ai.getBirthday();
        // An empty birthday leaves the view's current text in place; no hint is shown for it.
        if (!TextUtils.isEmpty(birthday)) {
            birthdayView.setText(DateFormatUtils.formatDateForDisplay(birthday));
        }
    }

    private void refreshGenderView(AccountInfo ai) {
        // Sex is stored as an enum ordinal; any value other than MALE shows the female label.
        final AccountConstant.Sex sex = AccountConstant.Sex.values()[ai.getSex()];
        genderView.setText(sex == AccountConstant.Sex.MALE ? getString(R.string.label_male) : getString(R.string.label_female));
    }

    /**
     * Month and day are not zero-padded, e.g. 1989, 3, 7 gives "1989.3.7"; initBirthdayPickers
     * splits stored birthdays on the same dot.
     */
    private String formatBirthday(int year, int month, int day) { return year + "." + month + "." + day; }

    private void showBirthdayDialog() {
        // Inflating through a clone with the themed wrapper gives the NumberPicker widgets in the
        // layout the NPWidget style.
        final ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.NPWidget_NumberPicker);
        final View view = LayoutInflater.from(this).cloneInContext(ctw).inflate(R.layout.dialog_birthday_chooser, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();

        dialog.show();
        // With this set, a tap outside does not close the dialog; the finish and close buttons
        // dismiss it.
        dialog.setCanceledOnTouchOutside(false);

        final ImageView closeCard = (ImageView) view.findViewById(R.id.close_card);
        final Button finishBirthBtn = (Button) view.findViewById(R.id.finish_birth_btn);

        // The returned array is read in fixed order as year, month and day pickers, so whatever
        // IDs it places at positions 0, 1 and 2 take those roles.
        final int[] pickerIds = DateFormatUtils.reorderDateParts(new int[] {R.id.year_picker, R.id.month_picker, R.id.day_picker});

        final NumberPicker yearPicker = (NumberPicker) view.findViewById(pickerIds[0]);
        final NumberPicker monthPicker = (NumberPicker) view.findViewById(pickerIds[1]);
        final NumberPicker dayPicker = (NumberPicker) view.findViewById(pickerIds[2]);

        // Must come before initBirthdayPickers, which sizes and labels the pickers from years,
        // months and days.
        initDateValues();

        initBirthdayPickers(yearPicker, monthPicker, dayPicker);

        finishBirthBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picker indexes are zero-based offsets: year index 89 gives 1989, month index 0
                // gives 1, day index 4 gives 5.
                int selectedYear = yearPicker.getValue() + 1900;
                int selectedMonth = monthPicker.getValue() + 1;
                int selectedDay = dayPicker.getValue() + 1;

                String newval =  formatBirthday(selectedYear,selectedMonth,selectedDay);
                String originval = accountInfo.getBirthday();
                // Compared as strings, so only differing text marks a change; when equal, nothing
                // is flagged and the dialog just closes.
                if (!newval.equals(originval)) {
                    accountInfo.setBirthday(newval);
                    refreshBirthdayView(accountInfo);
                    accountChanged = true;
                }
                dialog.dismiss();
            }
        });

        closeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void initDateValues() {
        Time now = new Time();
        now.setToNow();

        // One entry per year from 1900 through the current year inclusive, so a current year Y
        // gives Y minus 1899 entries and index = year minus 1900.
        int yearsCount = now.year - 1900 +1;
        int daysCount = 31;

        years = new String[yearsCount];

        for (int i = 1900; i <= now.year; i++) {
            years[i-1900] = (i + "");
        }

        months = getResources().getStringArray(R.array.months);

        // Always 31 day labels, "1" to "31"; month lengths are not applied here.
        days = new String[daysCount];
        for (int i = 0; i < days.length; i++) {
            days[i] = (i + 1 + "");
        }

    }

    public void initBirthdayPickers(NumberPicker yearPicker, NumberPicker monthPicker, NumberPicker dayPicker) {
        String birthday = accountInfo.getBirthday();

        // The birthday is read as "year.month.day". An empty string splits to one empty part,
        // parseInt throws NumberFormatException, it is caught, and the defaults below remain.
        String[] datas = birthday.split("\\.");
        // Fallback date 1989-1-1. Parsing runs in order, so a part parsed before a failure keeps
        // its value: "1990.x.5" yields 1990, 1, 1.
        int yearInt = 1989;
        int monthInt = 1;
        int dayInt = 1;
        try {
            yearInt = Integer.parseInt(datas[0]);
            monthInt = Integer.parseInt(datas[1]);
            dayInt = Integer.parseInt(datas[2]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        yearPicker.setPickerDividerColor(Color.GRAY);
        monthPicker.setPickerDividerColor(Color.GRAY);
        dayPicker.setPickerDividerColor(Color.GRAY);

        // Ranges match the label arrays: years 0 to years.length minus 1, months 0 to 11 for 12
        // labels, days 0 to 30 for 31 labels.
        yearPicker.setMaxValue(years.length - 1);
        monthPicker.setMaxValue(11);
        dayPicker.setMaxValue(30);

        yearPicker.setMinValue(0);
        yearPicker.setValue(yearInt - 1900);

        monthPicker.setValue(monthInt - 1);
        dayPicker.setValue(dayInt - 1);

        monthPicker.setMinValue(0);
        dayPicker.setMinValue(0);

        // Labels are index-aligned with picker values, so index i displays years[i], months[i] and
        // days[i].
        yearPicker.setDisplayedValues(years);
        monthPicker.setDisplayedValues(months);
        dayPicker.setDisplayedValues(days);

        // The same days array is handed on with the three pickers to
        // DateFormatUtils.linkDayPickerToMonthYear.
        DateFormatUtils.linkDayPickerToMonthYear(yearPicker, monthPicker, dayPicker, days);
    }

    /**
     * Expects initDisplayedValues to have run for the same type, since it installs that type's
     * labels; an unknown type leaves the picker untouched.
     */
    public void setupPicker(NumberPicker picker, int type) {

        switch (type) {
            case WEIGHT_TYPE:
                // The policy returns a plain number that is mapped onto the index by subtracting
                // 30, e.g. 70 goes to index 40.
                final int weightIndex = unitPolicy.getWeightValue(accountInfo);
                picker.setMinValue(WEIGHT_MIN_INDEX);
                picker.setMaxValue(WEIGHT_MAX_INDEX);
                picker.setValue(weightIndex - WEIGHT_MIN_VALUE);
                picker.setDisplayedValues(weightValues);
                picker.setPickerDividerColor(Color.GRAY);
                break;
            case HEIGHT_TYPE:
                // Only the first element of the policy's height values drives the picker, e.g. 175
                // becomes index 105.
                final int heightInCmInt = unitPolicy.getHeightValues(accountInfo)[0];
                picker.setMaxValue(HEIGHT_MAX_VALUE - HEIGHT_MIN_VALUE);
                picker.setMinValue(0);
                picker.setValue(heightInCmInt - HEIGHT_MIN_VALUE);
                picker.setDisplayedValues(heightValues);
                picker.setPickerDividerColor(Color.GRAY);
                break;

            case STEP_GOAL_TYPE:
                final int stepGoal = userDataStore.getStepGoal();

                picker.setMaxValue(STEP_GOAL_MAX_VALUE - STEP_GOAL_MIN_VALUE);
                picker.setMinValue(0);
                picker.setDisplayedValues(stepGoalValues);
                // The index is derived from the stored goal: 8000 gives 0 / 1000 + 3 = 3, which
                // displays (3 + 5) * 1000 = 8000; 12000 gives index 7.
                picker.setValue((stepGoal - 8000) / 1000 + 3);
                picker.setPickerDividerColor(Color.GRAY);
                break;
            case ACTIVE_HOURS_TYPE:
                // The stored start hour is used directly as the index, since activeHourValues[h]
                // is the label for start hour h.
                final int activeHourStart = userDataStore.getActiveHourStart();

                picker.setDisplayedValues(activeHourValues);
                picker.setMinValue(0);
                picker.setMaxValue(activeHourValues.length - 1);
                picker.setValue(activeHourStart);
            default:
                break;
        }
    }

    private void uploadAccountInfo() {
        // Sends the edited accountInfo through AccountRequests; the result arrives in the callback
        // below.
        AccountRequests.sendAccount(this, accountInfo, new ApiCallbacks.Callback2() {
            @Override
            public void onResponse(Object response, boolean changed) {
                handleResponse((ResponseBean)response, changed);
            }

            @Override
            public void onError(VolleyError error, boolean changed) {
                Toast.makeText(ProfileDetailMetricActivity.this, R.string.modify_failure,
                        Toast.LENGTH_LONG).show();
            }

            // Only a successful response is passed on to the store; failures and errors
            // leave the local accountInfo as edited, and the user is told.
            public void handleResponse(ResponseBean bean, boolean changed) {
                if (bean.isSuccess()) {
                    // Persisting the edited object means the next load of this screen reads the
                    // uploaded values from AccountPrefs.
                    AccountPrefs.getInstance(ProfileDetailMetricActivity.this).setAccountInfo(accountInfo);
                } else {
                    onError(null, changed);
                }
            }
        });
    }

    private void syncPoiLocations() {
        // Builds the request from the home and company locations in userDataStore, skipping null
        // ones, so the list may hold zero, one or two entries.
        PoiSyncRequestBean requestBean = new PoiSyncRequestBean();
        List<PoiListResponseBean.Location> locations = new ArrayList<>();
        PoiListResponseBean.Location homeLocation = userDataStore.getHomeLocation();
        if (homeLocation != null) {
            locations.add(homeLocation);
        }
        PoiListResponseBean.Location officeLocation = userDataStore.getCompanyLocation();
        if (officeLocation != null) {
            locations.add(officeLocation);
        }
        requestBean.setLocations(locations);
        // Both callbacks ignore the outcome: no store change and no message either way.
        AccountRequests.sendPoiSync(this, requestBean, new ApiCallbacks.Callback2() {
            @Override
            public void onResponse(Object response, boolean changed) {
                handleResponse((ResponseBean) response, changed);
            }

            @Override
            public void onError(VolleyError error, boolean changed) {

            }

            public void handleResponse(ResponseBean bean, boolean changed) {
            }
        });
    }

    private void showSexDialog() {

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_sex_chooser, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();

        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        final RadioButton btnMale = (RadioButton) view.findViewById(R.id.radio_btn_male);
        final RadioButton btnFemale = (RadioButton) view.findViewById(R.id.radio_btn_female);
        // The radio button is preselected from the stored ordinal; if it matches neither value,
        // none is checked.
        if (AccountConstant.Sex.MALE.ordinal() == accountInfo.getSex()) {
            btnMale.setChecked(true);
        } else if (AccountConstant.Sex.FEMALE.ordinal() == accountInfo.getSex()) {
            btnFemale.setChecked(true);
        }
        final ImageView closeCard = (ImageView) view.findViewById(R.id.close_card);
        final Button finishSexBtn = (Button) view.findViewById(R.id.finish_sex_btn);
        finishSexBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When the checked button matches the stored sex, the dialog closes without
                // marking a change.
                if ((btnMale.isChecked() && AccountConstant.Sex.values()[accountInfo.getSex()] == AccountConstant.Sex.MALE) ||
                    (btnFemale.isChecked() && AccountConstant.Sex.values()[accountInfo.getSex()] == AccountConstant.Sex.FEMALE)) {
                    dialog.dismiss();
                } else {
                    // Any state other than male checked, including neither button checked, is
                    // saved as female.
                    if (btnMale.isChecked()) {
                        accountInfo.setSex(AccountConstant.Sex.MALE.ordinal());
                    } else {
                        accountInfo.setSex(AccountConstant.Sex.FEMALE.ordinal());
                    }
                    accountChanged = true;
                    refreshGenderView(accountInfo);
                    dialog.dismiss();
                }
            }
        });

        closeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showHeightDialog() {
        final ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.NPWidget_NumberPicker);
        final View view = LayoutInflater.from(this).cloneInContext(ctw).inflate(R.layout.dialog_other_chooser, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        final ImageView closeCard = (ImageView) view.findViewById(R.id.close_card);
        final Button finishBtn = (Button) view.findViewById(R.id.finish_btn);

        TextView title = (TextView) view.findViewById(R.id.title_other);
        title.setText(getResources().getString(R.string.label_height));

        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.number_picker);

        // Labels are built before setupPicker, which installs heightValues on the picker.
        initDisplayedValues(HEIGHT_TYPE);
        setupPicker(picker, HEIGHT_TYPE);

        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns the index back into a height, e.g. 105 + 70 = 175; only a value differing
                // from the policy's first height value is converted back with toHeight and
                // flagged.
                int newHeightValue = picker.getValue() + HEIGHT_MIN_VALUE;
                int originHeightValue = unitPolicy.getHeightValues(accountInfo)[0];
                if (newHeightValue != originHeightValue) {
                    accountInfo.setHeight(unitPolicy.toHeight(new int[]{newHeightValue}));
                    refreshHeightView(accountInfo);
                    accountChanged = true;
                }
                dialog.dismiss();
            }
        });

        closeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Account rows open their dialogs directly; the step goal and active hour rows first check
        // the connection and show a toast instead when disconnected.
        switch (v.getId()) {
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
                    Toast.makeText(this, R.string.set_step_goal_failed, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.ll_active_hour_goal:
                if (TransmitionClient.getInstance().isConnected()) {
                    showActiveHourDialog();
                } else {
                    Toast.makeText(this, R.string.set_active_hour_goal_failed, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each call rebuilds only the array for the given type and leaves the others as they were.
     */
    public void initDisplayedValues(int type) {
        switch (type) {
            case WEIGHT_TYPE:
                // 171 labels, index 0 being "30" followed by the kg label.
                weightValues = new String[WEIGHT_MAX_VALUE - WEIGHT_MIN_VALUE + 1];
                for (int i = WEIGHT_MIN_VALUE; i <= WEIGHT_MAX_VALUE; i++) {
                    weightValues[i - WEIGHT_MIN_VALUE]  = i + getString(R.string.kg);
                }
                break;

            case HEIGHT_TYPE:
                // 161 labels from 70 to 230, each followed by the cm label.
                heightValues = new String[HEIGHT_MAX_VALUE - HEIGHT_MIN_VALUE + 1];
                for (int i = HEIGHT_MIN_VALUE; i <= HEIGHT_MAX_VALUE; i++) {
                    heightValues[i - HEIGHT_MIN_VALUE] = i + getString(R.string.cm);
                }
                break;

            case STEP_GOAL_TYPE:
                // 16 labels from 5000 to 20000, each followed by the step label.
                stepGoalValues = new String[STEP_GOAL_MAX_VALUE - STEP_GOAL_MIN_VALUE + 1];
                for (int i = STEP_GOAL_MIN_VALUE; i <= STEP_GOAL_MAX_VALUE; i++) {
                    stepGoalValues[i - STEP_GOAL_MIN_VALUE] = i * 1000 + getString(R.string.step);
                }
                break;
            case ACTIVE_HOURS_TYPE:
                // start hours 0..12, each shown with its end hour 11 hours later
                activeHourValues = new String[13];
                // The format receives the start hour and start plus 11, e.g. 8 and 19.
                final String startEndHourFormatter = getString(R.string.start_end_hour_formatter);
                for (int startHour = 0; startHour <= 12; startHour++) {
                    activeHourValues[startHour] = String.format(startEndHourFormatter, startHour, startHour + 11);
                }
            break;
            default:
                break;
        }
    }

    private void showWeightDialog() {
        final ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.NPWidget_NumberPicker);
        final View view = LayoutInflater.from(this).cloneInContext(ctw).inflate(R.layout.dialog_other_chooser, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        final ImageView closeCard = (ImageView) view.findViewById(R.id.close_card);
        final Button finishBtn = (Button) view.findViewById(R.id.finish_btn);

        TextView title = (TextView) view.findViewById(R.id.title_other);
        title.setText(getResources().getString(R.string.label_weight));

        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.number_picker);

        initDisplayedValues(WEIGHT_TYPE);
        setupPicker(picker, WEIGHT_TYPE);

        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns the index back into a weight, e.g. 40 + 30 = 70.
                int newWeightValue = picker.getValue() + WEIGHT_MIN_VALUE;
                int originWeightValue = unitPolicy.getWeightValue(accountInfo);
                if (newWeightValue != originWeightValue) {
                    // The converted value is also sent to GoogleFitSync at once under "weight",
                    // parsed as a float from the string just stored, separately from the
                    // back-press upload.
                    accountInfo.setWeight(unitPolicy.toWeight(newWeightValue));
                    GoogleFitSync.saveFitValue(ProfileDetailMetricActivity.this, "weight",
                            Float.parseFloat(accountInfo.getWeight()));
                    refreshWeightView(accountInfo);
                    accountChanged = true;
                }
                dialog.dismiss();
            }
        });

        closeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showStepGoalDialog() {
        final ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.NPWidget_NumberPicker);
        final View view = LayoutInflater.from(this).cloneInContext(ctw).inflate(R.layout.dialog_other_chooser, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        final ImageView closeCard = (ImageView) view.findViewById(R.id.close_card);
        final Button finishBtn = (Button) view.findViewById(R.id.finish_btn);

        TextView title = (TextView) view.findViewById(R.id.title_other);
        title.setText(getResources().getString(R.string.label_step_goal));

        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.number_picker);

        initDisplayedValues(STEP_GOAL_TYPE);
        setupPicker(picker, STEP_GOAL_TYPE);

        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turns the index back into steps, e.g. index 3 gives (3 + 5) * 1000 = 8000.
                int newStepGoalValue = (picker.getValue() + STEP_GOAL_MIN_VALUE) * 1000;
                final int originalStepGoal = userDataStore.getStepGoal();
                if (newStepGoalValue != originalStepGoal) {
                    // The connection is checked again at finish because it may drop while the
                    // dialog is open; when disconnected nothing is stored and a toast is shown.
                    if (TransmitionClient.getInstance().isConnected()) {
                        userDataStore.setStepGoal(newStepGoalValue);
                        refreshStepGoalView();
                        // DataSyncService receives the new goal through the "cmd" and "value"
                        // extras after the store and row have been updated.
                        Intent intent = new Intent(ProfileDetailMetricActivity.this, DataSyncService.class);
                        intent.putExtra("cmd", "cmd_set_step_goal");
                        intent.putExtra("value", newStepGoalValue);
                        startService(intent);
                    } else {
                        Toast.makeText(ProfileDetailMetricActivity.this, R.string.set_step_goal_failed, Toast.LENGTH_LONG).show();
                    }
                }
                dialog.dismiss();
            }
        });

        closeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void refreshActiveHourView() {
        // The end hour is always start plus 11, matching the picker labels, e.g. a start of 7
        // shows 7 and 18.
        final int activeHourStart = userDataStore.getActiveHourStart();
        final String startEndHourFormatter = getString(R.string.start_end_hour_formatter);
        activeHourGoalView.setText(String.format(startEndHourFormatter,
                activeHourStart, activeHourStart + 11));
    }

    private void showActiveHourDialog() {
        final ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.NPWidget_NumberPicker);
        final View view = LayoutInflater.from(this).cloneInContext(ctw).inflate(R.layout.dialog_active_hour_chooser, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        final ImageView closeCard = (ImageView) view.findViewById(R.id.close_card);
        final Button finishBtn = (Button) view.findViewById(R.id.finish_btn);

        TextView title = (TextView) view.findViewById(R.id.title_other);
        title.setText(getResources().getString(R.string.label_active_hour_start));

        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.number_picker);

        initDisplayedValues(ACTIVE_HOURS_TYPE);
        setupPicker(picker, ACTIVE_HOURS_TYPE);

        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker index is the start hour itself.
                final int newActiveHourStart = picker.getValue();
                final int originalActiveHourStart = userDataStore.getActiveHourStart();
                if (newActiveHourStart != originalActiveHourStart) {
                    if (TransmitionClient.getInstance().isConnected()) {
                        // The store is updated and the row refreshed before DataSyncService is
                        // asked to send the new start hour.
                        userDataStore.setActiveHourStart(newActiveHourStart);
                        refreshActiveHourView();
                        DataSyncService.startSetActiveHourStart(ProfileDetailMetricActivity.this, newActiveHourStart);
                    } else {
                        Toast.makeText(ProfileDetailMetricActivity.this, R.string.set_active_hour_goal_failed, Toast.LENGTH_LONG).show();
                    }
                }
                dialog.dismiss();
            }
        });

        closeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
