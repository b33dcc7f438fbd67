/*
 * Process-wide singleton that links one HealthDataStore to a HealthMessageListener on the
 * "/health" path and exposes that store to other code. attach registers the listener; detach
 * unregisters it and clears both fields, so detach needs a prior attach. getStorage returns null
 * while nothing is attached.
 */
package speech.sdk;

import android.content.Context;

public class HealthMessenger {
    private static HealthMessenger instance = new HealthMessenger();
    private MessageChannel.MessageListener listener;
    private HealthDataStore storage;

    private HealthMessenger() {
    }

    public static HealthMessenger getInstance() {
        return instance;
    }

    public void attach(HealthDataStore storage) {
        this.storage = storage;
        this.listener = new HealthMessageListener();
        storage.addListener("/health", this.listener);
    }

    public void detach() {
        this.storage.removeListener("/health", this.listener);
        this.listener = null;
        this.storage = null;
    }

    /** The paths the attached store listens on. */
    public SubscriptionConfig getSubscriptionConfig(Context context) {
        return storage.getSubscriptions(context);
    }

    public static HealthDataStore getStorage() {
        return getInstance().storage;
    }
}
