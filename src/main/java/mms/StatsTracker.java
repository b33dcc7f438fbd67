package mms;

import speech.sdk.OldTracker;

/**
 * The account pages' click events, counted by the app's tracker (OldTracker, set up by the
 * Application).
 */
public class StatsTracker {
    private static final StatsTracker INSTANCE = new StatsTracker();

    public static StatsTracker getInstance() {
        return INSTANCE;
    }

    public void onEvent(String event) {
        OldTracker.getInstance().trackClick(event);
    }
}
