package com.torsazo.speech;

/**
 * What a recognition task does: online recognition, recording only, an offline grammar, the
 * contact grammar, offline and online together, or the keyword grammars.
 */
public enum RecognitionTaskType {
    ONLINE,
    RECORD_ONLY,
    OFFLINE,
    CONTACT,
    MIX,
    MULTI_KEYWORDS
}
