package speech.sdk;

/**
 * The host of the health-info wizard's pages (HealthInfoCompleteActivity). Each page stores its
 * value under its step (1 height, 2 weight, 3 gender, 4 birthday, 5 step goal) and moves on.
 */
public interface ProfileStepListener {
    void nextStep();

    void previousStep();

    void saveField(int step, String field);
}
