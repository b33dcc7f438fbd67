package speech.sdk;

/**
 * Broadcast media key event to the currently active media player.
 */
public interface MediaKeyHandler {

    /**
     * Send a volume change request to AudioManager.
     * @param value the adjust value, positive means increase, negative means decrease.
     */
    void adjustVolume(int value);

    /**
     * Send a key event action to the media player, includes action-down action and action-up action.
     * @param key the key code of the event.
     */
    void sendKeyPress(int key);


    /**
     * Passes a playback state to the active handler; the legacy implementation ignores it.
     */
    void setPlaybackState(int state);
}
