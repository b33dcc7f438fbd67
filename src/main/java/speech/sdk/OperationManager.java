/*
 * A process-wide holder for the operation module's OperationApi. getApi is static and returns null
 * until setApi has been called on the instance.
 */
package speech.sdk;

/**
 * Holds the operation module's OperationApi, set by OperationInitializer.
 */
public class OperationManager {
    private static final OperationManager INSTANCE = new OperationManager();

    /**
     * Volatile, so a value set on one thread is seen by readers on any other.
     */
    private volatile OperationApi api;

    public static OperationManager getInstance() {
        return INSTANCE;
    }

    public void setApi(OperationApi api) {
        this.api = api;
    }

    public static OperationApi getApi() {
        return INSTANCE.api;
    }
}
