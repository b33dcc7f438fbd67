package com.torsazo.be.speech.recognizer.jni;

/**
 * SWIG wrapper of the native map from a grammar slot to its word list.
 */
public class CommandsMap {
  private transient long swigCPtr;

  public CommandsMap() {
    swigCPtr = recognizerJNI.new_CommandsMap();
  }

  protected static long getCPtr(CommandsMap obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public void set(NonTerminalCode key, StrVector words) {
    recognizerJNI.CommandsMap_set(swigCPtr, this, key.swigValue(), StrVector.getCPtr(words), words);
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      recognizerJNI.delete_CommandsMap(swigCPtr);
      swigCPtr = 0;
    }
  }
}
