/*
 * Only declares the four-value TYPE enum; the class has no fields or methods.
 */
package com.torsazo.speech.tts;

public class TTSRequest {
    public enum TYPE {
        OFFLINE,
        ONLINE,
        ONLINE_ROLLBACK,
        MIX
    }
}
