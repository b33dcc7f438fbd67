/*
 * The View shows the outcome of a profile upload; the Presenter takes each tap and the switch
 * change from the screen, and release must be called when the screen ends to drop uploads still
 * running.
 */
package speech.sdk;

/** The health-info screen (HealthInfoActivity) and its presenter. */
public interface HealthInfoContract {

    interface View {
        void showModifyResult(boolean success);
    }

    interface Presenter {
        void onGenderClick();

        void onBirthdayClick();

        void onHeightClick();

        void onWeightClick();

        void onStepGoalClick();

        void onActiveHourGoalClick();

        void onUnitClick();

        void onPiiSwitchChanged(boolean enabled);

        void onPiiDeclareClick();

        void onDataBindClick();

        void release();
    }
}
