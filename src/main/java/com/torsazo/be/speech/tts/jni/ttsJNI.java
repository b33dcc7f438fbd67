/*
 * Declares native calls that set text-to-speech logging, resources, speed, part-of-speech options
 * and model paths, and that create and free a synthesis system by long handle.
 */
package com.torsazo.be.speech.tts.jni;

public class ttsJNI {
  public final static native void InitLogging(String jarg1, String jarg2);
  public final static native void SetLogLevel(int jarg1);
  public final static native void SetResourceProto(String jarg1);
  public final static native void SetSpeedFlag(double jarg1);
  public final static native void SetUsePosModuleFlag(boolean jarg1);
  public final static native void SetUseCrfModelForPosFlag(boolean jarg1);
  public final static native void SetLoadDartsFromFileFlag(boolean jarg1);
  public final static native void SetMandarinSegmenterUserDictPath(String jarg1);
  public final static native void SetMandarinSegmenterHmmDictPath(String jarg1);
  public final static native void SetMandarinHTSModelPath(String jarg1);
  public final static native void SetEnglishHTSModelPath(String jarg1);
  /**
   * The returned handle is what delete_SynthesisSystem frees; this class loads no library itself,
   * so these calls need the native library already loaded.
   */
  public final static native long new_SynthesisSystem();
  public final static native void delete_SynthesisSystem(long jarg1);
}
