/*
 * Declares the native entry points of the recognizer wrappers and the static upcalls the native
 * side makes into Java. Each wrapper method passes its own handle first and, for instance methods,
 * itself next; enum arguments arrive as ints from swigValue. The static block runs when the class
 * is first initialized, before any of these natives can be called.
 */
package com.torsazo.be.speech.recognizer.jni;

/**
 * SWIG module of the offline recognizer (libtorsazo_recognizer). The long arguments are native
 * handles returned by the new_ methods and passed back to the matching delete_ methods.
 */
public class recognizerJNI {
  /**
   * StrVector keeps the handle from new_StrVector until its delete hands it to delete_StrVector,
   * then clears it.
   */
  public final static native long new_StrVector();
  public final static native void StrVector_add(long jarg1, StrVector jarg1_, String jarg2);
  public final static native int StrVector_size(long jarg1, StrVector jarg1_);
  public final static native String StrVector_get(long jarg1, StrVector jarg1_, int jarg2);
  public final static native void delete_StrVector(long jarg1);
  public final static native long new_CommandsMap();
  /**
   * jarg2 is the slot's swigValue and jarg3 the word list's handle from StrVector.getCPtr, so a
   * null list arrives as 0.
   */
  public final static native void CommandsMap_set(long jarg1, CommandsMap jarg1_, int jarg2, long jarg3, StrVector jarg3_);
  public final static native void delete_CommandsMap(long jarg1);
  /**
   * The three GrammarUtil functions take no handle; they turn their arguments into strings.
   */
  public final static native String GrammarUtil_SerializeCompilerParams(String jarg1, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6, float jarg7, int jarg8);
  public final static native String GrammarUtil_SerializeCompilerResourceParams(String jarg1, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6, String jarg7, int jarg8);
  public final static native String GrammarUtil_GetActionCodeString(int jarg1);
  public final static native long new_GrammarCompiler(String jarg1);
  public final static native void GrammarCompiler_SetVlogLevel(long jarg1, GrammarCompiler jarg1_, int jarg2);
  /**
   * jarg2 is the CommandsMap handle, 0 for a null map, and jarg3 the resource string.
   */
  public final static native boolean GrammarCompiler_Compile(long jarg1, GrammarCompiler jarg1_, long jarg2, CommandsMap jarg2_, String jarg3);
  public final static native void delete_GrammarCompiler(long jarg1);
  /**
   * Takes the config bytes with the size the caller gives; createRecognizer below returns 0 when
   * no session is made, which the wrapper turns into null.
   */
  public final static native long new_RecognizerModel(byte[] jarg1, int jarg2);
  public final static native long RecognizerModel_createRecognizer(long jarg1, RecognizerModel jarg1_);
  /**
   * jarg2 is the session's handle from OnlineRecognizer.getCPtr, 0 for a null recognizer.
   */
  public final static native void RecognizerModel_deleteRecognizer(long jarg1, RecognizerModel jarg1_, long jarg2, OnlineRecognizer jarg2_);
  public final static native void delete_RecognizerModel(long jarg1);
  public final static native void OnlineRecognizer_SetRecognizerEventHandler(long jarg1, OnlineRecognizer jarg1_, long jarg2, RecognizerEventInterface jarg2_);
  public final static native void OnlineRecognizer_StartDecoding(long jarg1, OnlineRecognizer jarg1_);
  /**
   * jarg3 is the length the wrapper was given, passed on unchanged with the byte array; the short
   * variant below works the same way.
   */
  public final static native void OnlineRecognizer_ReceiveFrames(long jarg1, OnlineRecognizer jarg1_, byte[] jarg2, int jarg3);
  public final static native void OnlineRecognizer_ReceiveFramesAsShort(long jarg1, OnlineRecognizer jarg1_, short[] jarg2, int jarg3);
  public final static native String OnlineRecognizer_FinishDecoding(long jarg1, OnlineRecognizer jarg1_);
  public final static native void OnlineRecognizer_CancelDecoding(long jarg1, OnlineRecognizer jarg1_);
  public final static native void OnlineRecognizer_NeedCancelDecoding(long jarg1, OnlineRecognizer jarg1_);
  public final static native void OnlineRecognizer_DisableSilenceDetection(long jarg1, OnlineRecognizer jarg1_);
  public final static native void OnlineRecognizer_EnableConfidence(long jarg1, OnlineRecognizer jarg1_);
  public final static native float OnlineRecognizer_GetConfidenceScore(long jarg1, OnlineRecognizer jarg1_);
  public final static native void OnlineRecognizer_EnableEndlessStreaming(long jarg1, OnlineRecognizer jarg1_);
  public final static native long new_RecognizerEventInterface();
  /**
   * RecognizerEventInterface's constructor calls this right after new_RecognizerEventInterface,
   * passing true for both mem_own and weak_global.
   */
  public final static native void RecognizerEventInterface_director_connect(RecognizerEventInterface obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void delete_RecognizerEventInterface(long jarg1);

  // Director upcalls: the native recognizer calls these with the Java handler object.
  public static void SwigDirector_RecognizerEventInterface_OnSilenceDetected(RecognizerEventInterface jself, int totalLength, String info) {
    // Calls dispatch virtually, so a subclass override runs; the base methods are empty, so an
    // event a subclass does not override is dropped.
    jself.OnSilenceDetected(totalLength, info);
  }
  public static void SwigDirector_RecognizerEventInterface_OnShortPauseDetected(RecognizerEventInterface jself, int totalLength, String info) {
    jself.OnShortPauseDetected(totalLength, info);
  }
  public static void SwigDirector_RecognizerEventInterface_OnPartialResult(RecognizerEventInterface jself, String s, String s1) {
    jself.OnPartialResult(s, s1);
  }

  static {
    // SpeechService loads the library before any offline model is built; this covers other paths.
    System.loadLibrary("torsazo_recognizer");
  }
}
