/*
 * Holds a handle to a native synthesis system. The no-argument constructor creates and owns one.
 * dispose, also run from finalize, deletes it at most once and only when owned.
 */
package speech.sdk;

import com.torsazo.be.speech.tts.jni.ttsJNI;

public class SynthesisSystem {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  /**
   * Public, so callers can wrap an existing handle and decide whether dispose deletes it.
   */
  public SynthesisSystem(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected void finalize() {
    dispose();
  }

  // Frees the native synthesis system if this wrapper owns it.
  public synchronized void dispose() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ttsJNI.delete_SynthesisSystem(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public SynthesisSystem() {
    this(ttsJNI.new_SynthesisSystem(), true);
  }

}
