package com.torsazo.speech;

/**
 * Voice activity detector that ends an utterance: the signal-to-noise detector of VadFactory.
 */
public enum VadType {
    SnrVad
}
