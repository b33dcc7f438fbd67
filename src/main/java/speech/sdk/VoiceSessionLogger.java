/*
 * Keeps at most one voice session open at a time for a process-wide logger. startSession picks a
 * session type from DeviceConfig, records the opening event and the current network state, and
 * returns the builder, which callers extend directly or through getSession. endSession records the
 * closing event, passes the built detail to any listener, sends it Base64-encoded through the
 * CommonTrack tracker when a builder factory is available, and drops the session.
 */
package speech.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import com.torsazo.log.CommonTrack;
import com.torsazo.log.Properties;

public class VoiceSessionLogger {


    public interface SessionListener {
        void onSessionEnded(VoiceSessionDetail detail);
    }

    /**
     * Set once by init; getInstance returns null until init has run.
     */
    private static VoiceSessionLogger instance;

    private VoiceSessionBuilder session;
    private Context context;
    private SessionListener listener;

    public static void init(Context context) {
        synchronized (VoiceSessionLogger.class) {
            // Later calls keep the first instance and ignore their context.
            if (instance == null) {
                instance = new VoiceSessionLogger(context);
            }
        }
    }

    public static VoiceSessionLogger getInstance() {
        return instance;
    }


    private VoiceSessionLogger(Context context) {
        this.context = context;
    }

    /**
     * Replaces any current session without ending it, so an unfinished session's events are
     * discarded and never reported.
     */
    public synchronized VoiceSessionBuilder startSession() {
        // On the three ROM variants the type depends on debugMode, and non-debug builds all use
        // fallback (2). Other device kinds map to fixed types, and anything unmatched gets type 0.
        // Checks run in order, so a device matching several takes the first.
        if (DeviceConfig.isGlobalRom()) {
            if (DeviceConfig.debugMode) {
                session = VoiceSessionBuilder.createHybridSession();
            } else {
                session = VoiceSessionBuilder.createFallbackSession();
            }
        } else if (DeviceConfig.isTaiwanRom()) {
            if (DeviceConfig.debugMode) {
                session = VoiceSessionBuilder.createOfflineSession();
            } else {
                session = VoiceSessionBuilder.createFallbackSession();
            }
        } else if (DeviceConfig.isRom()) {
            if (DeviceConfig.debugMode) {
                session = VoiceSessionBuilder.createRecognitionSession();
            } else {
                session = VoiceSessionBuilder.createFallbackSession();
            }
        } else if (DeviceConfig.isSpecialModel()) {
            session = VoiceSessionBuilder.createLocalSession();
        } else if (DeviceConfig.isHome()) {
            session = VoiceSessionBuilder.createCloudSession();
        } else if (DeviceConfig.isVehicle()) {
            session = VoiceSessionBuilder.createNetworkSession();
        } else if (DeviceConfig.isAssistant()) {
            session = VoiceSessionBuilder.createEmbeddedSession();
        } else {
            session = VoiceSessionBuilder.createDefaultSession();
        }

        // Event 1 opens every session. The network snapshot then lands in networkBefore or
        // networkAfter depending on the chosen type.
        session.setVersion(0)
                .addEventType(1);
        reportNetworkState();
        return session;
    }

    public synchronized VoiceSessionBuilder getSession() {
        return this.session;
    }

    public synchronized void endSession() {
        if (session == null) {
            Log.w("VoiceSessionLogger", "No voice session started");
            return;
        }

        // Event 12 closes the session. It is added before build so both the listener and the
        // tracker see it.
        session.addEventType(12);

        if (listener != null) {
            listener.onSessionEnded(session.build());
        }

        CommonTrack.BuilderFactory factory = LogTrackHelper.createBuilderFactory();
        if (factory != null) {
            // build returns the same detail object the listener received, so any change the
            // listener made is included in the tracked bytes.
            byte[] buf = VoiceSessionDetail.toByteArray(session.build());
            Properties properties = new Properties();
            // Base64.DEFAULT inserts line breaks into longer output.
            properties.put("voice_session_detail", Base64.encodeToString(buf, Base64.DEFAULT));
            factory.simple().key("voice_session").extras(properties).track();
        }
        // After this, a further endSession only logs a warning.
        session = null;
    }

    private void reportNetworkState() {
        // Only startSession calls this, so session is already set.
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // With no active network, no snapshot is recorded and both network fields of the new
        // session stay null.
        if (activeInfo == null) {
            return;
        }
        NetworkState netState = new NetworkState();
        // Maps NetworkInfo.State to codes 0 to 5. If no branch matches, state stays 0, the same
        // code as CONNECTING.
        if (activeInfo.getState() == NetworkInfo.State.CONNECTING) {
            netState.state = 0;
        } else if (activeInfo.getState() == NetworkInfo.State.CONNECTED) {
            netState.state = 1;
        } else if (activeInfo.getState() == NetworkInfo.State.SUSPENDED) {
            netState.state = 2;
        } else if (activeInfo.getState() == NetworkInfo.State.DISCONNECTING) {
            netState.state = 3;
        } else if (activeInfo.getState() == NetworkInfo.State.DISCONNECTED) {
            netState.state = 4;
        } else if (activeInfo.getState() == NetworkInfo.State.UNKNOWN) {
            netState.state = 5;
        }
        netState.type = activeInfo.getType();
        netState.subtype = activeInfo.getSubtype();
        session.setNetworkState(netState);
    }
}
