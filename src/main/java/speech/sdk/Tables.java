package speech.sdk;

import com.raizlabs.android.dbflow.config.FlowManager;

public final class Tables {
    private Tables() {
    }

    /**
     * Opens the database of each model class, creating or upgrading its tables.
     */
    public static void prepare(Class<?>... models) {
        for (Class<?> model : models) {
            FlowManager.getModelAdapter(model).getDatabase().getWritableDatabase();
        }
    }
}
