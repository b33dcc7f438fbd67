package com.torsazo.be.speech.recognizer.jni;

/**
 * SWIG director: the native recognizer reports silence, short pauses and partial results through
 * the overridden methods of a Java subclass.
 */
public class RecognizerEventInterface {
  private transient long swigCPtr;

  public RecognizerEventInterface() {
    swigCPtr = recognizerJNI.new_RecognizerEventInterface();
    recognizerJNI.RecognizerEventInterface_director_connect(this, swigCPtr, true, true);
  }

  protected static long getCPtr(RecognizerEventInterface obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void OnSilenceDetected(int totalLength, String info) {
  }

  public void OnShortPauseDetected(int totalLength, String info) {
  }

  public void OnPartialResult(String s, String s1) {
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      recognizerJNI.delete_RecognizerEventInterface(swigCPtr);
      swigCPtr = 0;
    }
  }
}
