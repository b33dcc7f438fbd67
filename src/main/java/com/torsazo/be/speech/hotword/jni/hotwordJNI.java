package com.torsazo.be.speech.hotword.jni;

/**
 * SWIG module of the hotword detector (libhotword, optional: SpeechService loads it when present).
 */
public class hotwordJNI {
  public final static native long new_HotwordController(String jarg1);
  public final static native String HotwordController_GetModelVersion(long jarg1, HotwordController jarg1_, String jarg2);
  public final static native boolean HotwordController_IsModelSupported(long jarg1, HotwordController jarg1_, String jarg2);
  public final static native void delete_HotwordController(long jarg1);
}
