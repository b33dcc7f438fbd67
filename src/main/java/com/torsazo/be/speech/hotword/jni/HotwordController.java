package com.torsazo.be.speech.hotword.jni;

/**
 * SWIG wrapper of the native hotword controller; given no model folder, it only reads model files.
 */
public class HotwordController {
  private transient long swigCPtr;

  public HotwordController(String modelDir) {
    swigCPtr = hotwordJNI.new_HotwordController(modelDir);
  }

  public String GetModelVersion(String modelPath) {
    return hotwordJNI.HotwordController_GetModelVersion(swigCPtr, this, modelPath);
  }

  public boolean IsModelSupported(String modelPath) {
    return hotwordJNI.HotwordController_IsModelSupported(swigCPtr, this, modelPath);
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      hotwordJNI.delete_HotwordController(swigCPtr);
      swigCPtr = 0;
    }
  }
}
