/*
 * Forwards each call on one native decoding session to recognizerJNI with the session's handle.
 * The class has no delete of its own: RecognizerModel.deleteRecognizer frees the native object,
 * after which this wrapper still holds the old handle and must not be used.
 */
package com.torsazo.be.speech.recognizer.jni;

/**
 * SWIG wrapper of one native decoding session; owned by the RecognizerModel that created it.
 */
public class OnlineRecognizer {
  private transient long swigCPtr;

  /**
   * Protected, so a handle is wrapped only from this package or a subclass;
   * RecognizerModel.createRecognizer wraps one only when it is non-zero.
   */
  protected OnlineRecognizer(long cPtr) {
    swigCPtr = cPtr;
  }

  protected static long getCPtr(OnlineRecognizer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Passes both the handler's native handle and the Java object; a null handler goes across as
   * handle 0.
   */
  public void SetRecognizerEventHandler(RecognizerEventInterface handler) {
    recognizerJNI.OnlineRecognizer_SetRecognizerEventHandler(swigCPtr, this, RecognizerEventInterface.getCPtr(handler), handler);
  }

  public void StartDecoding() {
    recognizerJNI.OnlineRecognizer_StartDecoding(swigCPtr, this);
  }

  public void ReceiveFrames(byte[] data, int length) {
    recognizerJNI.OnlineRecognizer_ReceiveFrames(swigCPtr, this, data, length);
  }

  public void ReceiveFramesAsShort(short[] data, int length) {
    recognizerJNI.OnlineRecognizer_ReceiveFramesAsShort(swigCPtr, this, data, length);
  }

  public String FinishDecoding() {
    return recognizerJNI.OnlineRecognizer_FinishDecoding(swigCPtr, this);
  }

  public void CancelDecoding() {
    recognizerJNI.OnlineRecognizer_CancelDecoding(swigCPtr, this);
  }

  public void NeedCancelDecoding() {
    recognizerJNI.OnlineRecognizer_NeedCancelDecoding(swigCPtr, this);
  }

  public void DisableSilenceDetection() {
    recognizerJNI.OnlineRecognizer_DisableSilenceDetection(swigCPtr, this);
  }

  public void EnableConfidence() {
    recognizerJNI.OnlineRecognizer_EnableConfidence(swigCPtr, this);
  }

  public float GetConfidenceScore() {
    return recognizerJNI.OnlineRecognizer_GetConfidenceScore(swigCPtr, this);
  }

  public void EnableEndlessStreaming() {
    recognizerJNI.OnlineRecognizer_EnableEndlessStreaming(swigCPtr, this);
  }
}
