package speech.sdk;

import com.torsazo.speech.location.SpeechLocation;

/**
 * Hears the phone's location as {@link LocationManager} keeps it for the speech and search layers.
 */
public interface LocationListener2 {
    void onLocationChanged(SpeechLocation location);

    void onLocationFailed();
}
