/*
 * Builds an online recognizer for a requested RecognizerType, handing the same params to each
 * recognizer constructor. A type with no case, here RECORDING_ONLY, falls to the default branch,
 * which logs an error and returns null, so callers must check the result.
 */
package com.torsazo.speech.online.recognizer;

import android.util.Log;

import com.torsazo.speech.RecognizerParams;

import speech.sdk.AbstractRecognizer;
import speech.sdk.AsrRecognizer;
import speech.sdk.DictationRecognizer;
import speech.sdk.OneboxRecognizer;
import speech.sdk.SemanticRecognizer;

/**
 * Factory for online recognizers
 */
public class OnlineRecognizerFactory {

    public static enum RecognizerType {
        ASR,
        VOICE_INPUT,
        SEMANTIC,
        ONEBOX,
        RECORDING_ONLY,
    }

    private static final String TAG = "[SpeechSDK]"+OnlineRecognizerFactory.class.getSimpleName();

    public static AbstractRecognizer create(RecognizerType type, RecognizerParams params){
        AbstractRecognizer recognizer = null;
        // A null type throws NullPointerException at the switch before any recognizer is built.
        switch(type) {
            case ASR:
                recognizer = new AsrRecognizer(params);
                break;
            case VOICE_INPUT:
                recognizer = new DictationRecognizer(params);
                break;
            case SEMANTIC:
                recognizer = new SemanticRecognizer(params);
                break;
            case ONEBOX:
                recognizer = new OneboxRecognizer(params);
                break;
            default:
                Log.e(TAG, "Unsupported recognizer type " + type + "is requested");
        }
        return recognizer;
    }
}
