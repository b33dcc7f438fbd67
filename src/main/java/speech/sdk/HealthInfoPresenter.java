/*
 * Each handler opens a chooser or dialog on the screen's context and, on the user's pick, writes
 * the store first and only then sends. upload posts the whole stored profile on the io scheduler
 * and reports on the main one. Every upload is held in one CompositeSubscription that release
 * clears, so no answer reaches a screen that is gone.
 */
package speech.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.torsazo.assistant.account.AccountConstant;
import com.torsazo.companion.R;
import com.torsazo.companion.WearableUiUtils;
import com.torsazo.health.companion.DataSyncService;
import com.torsazo.watch.TransmitionClient;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Edits of the health profile: each chooser's pick is stored in AccountPrefsStore (which redraws
 * the screen through its preference listener). Body data goes up to the account service (the weight
 * also to Google Fit, when it is bound); the step goal and active hours go to the watch, and only
 * while it is connected.
 */
public class HealthInfoPresenter implements HealthInfoContract.Presenter {
    private final HealthInfoContract.View view;
    /** The view is the screen itself, which the dialogs are shown on. */
    private final Context context;
    /**
     * Holds each running upload so release can cancel it.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public HealthInfoPresenter(HealthInfoContract.View view) {
        this.view = view;
        // The view must be a Context, an Activity for the dialogs, or this cast throws
        // ClassCastException.
        this.context = (Context) view;
    }

    /** Sends the stored profile; the view reports the answer. */
    private void upload() {
        SchedulerProvider schedulers = ServiceFactory.getSchedulerProvider();
        // The profile is loaded when upload is called, after the setter ran, so every edit sends
        // all fields with the new value included.
        subscriptions.add(ServiceFactory.getAccountService()
                .updateAccountInfo(AccountPrefsStore.load())
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.main())
                .subscribe(new Action1<BaseResponse>() {
                    @Override
                    public void call(BaseResponse response) {
                        // A reply that reports failure and an error both show as failure; the
                        // locally stored value stays as picked either way.
                        view.showModifyResult(response.isSuccess());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        view.showModifyResult(false);
                    }
                }));
    }

    @Override
    public void onGenderClick() {
        String[] labels = {context.getString(R.string.label_male),
                context.getString(R.string.label_female)};
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(labels, AccountPrefsStore.getGender(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Picking the item already stored only closes the dialog, with no
                                // write and no upload.
                                if (which != AccountPrefsStore.getGender()) {
                                    // Index 0 stores MALE; any other index stores FEMALE.
                                    AccountPrefsStore.setGender(which == 0
                                            ? AccountConstant.Sex.MALE.ordinal()
                                            : AccountConstant.Sex.FEMALE.ordinal());
                                    upload();
                                }
                            }
                        })
                .show();
    }

    @Override
    public void onBirthdayClick() {
        BirthdayChooser.showBirthdayDialog(context, new BirthdayChooser.BirthdayCallback() {
            @Override
            public void onBirthdaySelected(String birthday) {
                AccountPrefsStore.setBirthday(birthday);
                upload();
            }
        });
    }

    @Override
    public void onHeightClick() {
        HeightChooser.chooseHeight(context, new HeightChooser.HeightCallback() {
            @Override
            public void onHeightSelected(String height) {
                AccountPrefsStore.setHeight(height);
                upload();
            }
        });
    }

    @Override
    public void onWeightClick() {
        WeightChooser.showWeightDialog(context, new WeightChooser.WeightCallback() {
            @Override
            public void onWeightSelected(String weight) {
                AccountPrefsStore.setWeight(weight);
                // The weight string must parse as a float; otherwise NumberFormatException is
                // thrown after the store write and before the upload.
                GoogleFitSync.saveFitValue(context, "weight", Float.parseFloat(weight));
                upload();
            }
        });
    }

    private boolean watchConnected(int failure) {
        // On false, shows the failure text so the caller can stop.
        if (TransmitionClient.getInstance().isConnected()) {
            return true;
        }
        // failure is a string resource id that makeText resolves.
        android.widget.Toast.makeText(context, failure, android.widget.Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    public void onStepGoalClick() {
        // The link is checked before the chooser opens and again on the pick, since the watch can
        // disconnect while the dialog is open; without the second check the goal would be stored
        // but never sent.
        if (!watchConnected(R.string.set_step_goal_failed)) {
            return;
        }
        StepGoalChooser.showStepGoalDialog(context, new StepGoalChooser.StepGoalCallback() {
            @Override
            public void onStepGoalSelected(int stepGoal) {
                if (watchConnected(R.string.set_step_goal_failed)) {
                    AccountPrefsStore.setStepGoal(stepGoal);
                    // The goal reaches the watch through a DataSyncService start, not through
                    // upload.
                    DataSyncService.startSetStepGoal(context, stepGoal);
                }
            }
        });
    }

    @Override
    public void onActiveHourGoalClick() {
        if (!watchConnected(R.string.set_active_hour_goal_failed)) {
            return;
        }
        ActiveHourChooser.showActiveHourDialog(context, new ActiveHourChooser.ActiveHourCallback() {
            @Override
            public void onActiveHourSelected(int hour) {
                if (watchConnected(R.string.set_active_hour_goal_failed)) {
                    // Same double check as the step goal: the hour is stored and sent only while
                    // connected.
                    AccountPrefsStore.setActiveHourStart(hour);
                    DataSyncService.startSetActiveHourStart(context, hour);
                }
            }
        });
    }

    @Override
    public void onUnitClick() {
        UnitChooser.showUnitDialog(context, new UnitChooser.UnitCallback() {
            @Override
            public void onUnitSelected(String unit) {
                // Units go to the "settings" preferences, not AccountPrefsStore, and are not
                // uploaded.
                SharedPrefs.putStringPreference(context, "settings", "units", unit);
            }
        });
    }

    @Override
    public void onPiiSwitchChanged(boolean enabled) {
        // Stored locally only; no upload follows.
        AccountPrefsStore.setPiiEnabled(enabled);
    }

    @Override
    public void onPiiDeclareClick() {
        new AlertDialog.Builder(context).setMessage(R.string.pii_declare_text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void onDataBindClick() {
        WearableUiUtils.startAuthActivity(context);
    }

    @Override
    public void release() {
        // clear unsubscribes every upload yet keeps the composite usable for later adds, which
        // unsubscribe would not.
        subscriptions.clear();
    }
}
