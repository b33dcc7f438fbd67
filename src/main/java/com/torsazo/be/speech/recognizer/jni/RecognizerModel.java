package com.torsazo.be.speech.recognizer.jni;

/**
 * SWIG wrapper of the native recognizer model, built from a serialized RecognizerConfig. It makes
 * and frees the recognizers that decode with it.
 */
public class RecognizerModel {
  private transient long swigCPtr;

  public RecognizerModel(byte[] config, int size) {
    swigCPtr = recognizerJNI.new_RecognizerModel(config, size);
  }

  public OnlineRecognizer createRecognizer() {
    long cPtr = recognizerJNI.RecognizerModel_createRecognizer(swigCPtr, this);
    return (cPtr == 0) ? null : new OnlineRecognizer(cPtr);
  }

  public void deleteRecognizer(OnlineRecognizer recognizer) {
    recognizerJNI.RecognizerModel_deleteRecognizer(swigCPtr, this, OnlineRecognizer.getCPtr(recognizer), recognizer);
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      recognizerJNI.delete_RecognizerModel(swigCPtr);
      swigCPtr = 0;
    }
  }
}
