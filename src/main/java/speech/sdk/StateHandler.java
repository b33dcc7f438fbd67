/*
 * Callbacks that a handler stored in HandlerRegistry exposes: whether it is enabled, plus a reset
 * hook.
 */
package speech.sdk;

/**
 * State callbacks.
 */
public interface StateHandler {
    
    boolean isEnabled();

    void onReset();
}
