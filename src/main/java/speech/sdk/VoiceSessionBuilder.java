/*
 * Accumulates a VoiceSessionDetail for one voice session. A factory method fixes the session type
 * code, the setters fill detail fields, and addEvent appends timestamped SessionEvents stamped
 * with that type. build copies the collected events into the detail and returns it.
 */
package speech.sdk;

import java.util.ArrayList;
import java.util.List;

public class VoiceSessionBuilder {

    /**
     * Session type codes run 0 to 8, one per factory method; for example, createHybridSession uses
     * 4.
     */
    private int sessionType;
    private List<SessionEvent> events;
    /**
     * Guards the event list and the detail's events array. The setters run outside this lock.
     */
    private final Object lock = new Object();
    /**
     * build returns this same instance every time, so all callers of build share one object.
     */
    private VoiceSessionDetail detail = new VoiceSessionDetail();


    private VoiceSessionBuilder(int sessionType) {
        this.sessionType = sessionType;
        this.events = new ArrayList<>();
    }

    public static VoiceSessionBuilder createRecognitionSession() {
        return new VoiceSessionBuilder(1);
    }

    public static VoiceSessionBuilder createOfflineSession() {
        return new VoiceSessionBuilder(3);
    }

    public static VoiceSessionBuilder createHybridSession() {
        return new VoiceSessionBuilder(4);
    }

    public static VoiceSessionBuilder createLocalSession() {
        return new VoiceSessionBuilder(5);
    }

    public static VoiceSessionBuilder createNetworkSession() {
        return new VoiceSessionBuilder(6);
    }

    public static VoiceSessionBuilder createCloudSession() {
        return new VoiceSessionBuilder(7);
    }

    public static VoiceSessionBuilder createEmbeddedSession() {
        return new VoiceSessionBuilder(8);
    }

    public static VoiceSessionBuilder createDefaultSession() {
        return new VoiceSessionBuilder(0);
    }

    public static VoiceSessionBuilder createFallbackSession() {
        return new VoiceSessionBuilder(2);
    }


    public VoiceSessionBuilder setVersion(int version) {
        detail.version = version;
        return this;
    }

    public VoiceSessionBuilder setFallback(boolean fallback) {
        detail.fallback = fallback;
        return this;
    }

    public VoiceSessionBuilder setResult(int result) {
        detail.result = result;
        return this;
    }

    public VoiceSessionBuilder setNetworkState(NetworkState state) {
        // Types 1, 3 and 4 store the snapshot as networkBefore; every other type stores it as
        // networkAfter. A second call overwrites the earlier snapshot in the same slot.
        if (sessionType == 1 || sessionType == 3
                || sessionType == 4) {
            detail.networkBefore = state;
        } else {
            detail.networkAfter = state;
        }
        return this;
    }


    public VoiceSessionBuilder addEventType(int eventType) {
        return addEvent(eventType, null);
    }

    public VoiceSessionBuilder addEvent(int eventType, byte[] data) {
        synchronized (lock) {
            SessionEvent event = new SessionEvent();
            event.sessionType = sessionType;
            event.eventType = eventType;
            // Wall-clock milliseconds at the moment of the call, so each event carries the time it
            // was added.
            event.timestamp = System.currentTimeMillis();
            // A null payload keeps the empty array set by SessionEvent's constructor, which
            // writeTo then omits.
            if (data != null) {
                event.data = data;
            }
            events.add(event);
            return this;
        }
    }

    public VoiceSessionDetail build() {
        synchronized (lock) {
            // Each call replaces the array with a snapshot of all events so far. Events added
            // afterwards appear only after another build.
            detail.events = events.toArray(new SessionEvent[events.size()]);
            return detail;
        }
    }
}
