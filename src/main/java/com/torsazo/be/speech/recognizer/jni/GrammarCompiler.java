/*
 * Owns one native grammar compiler built from a serialized parameter string; Compile applies it to
 * a CommandsMap and a resource string and reports success as a boolean.
 */
package com.torsazo.be.speech.recognizer.jni;

/**
 * SWIG wrapper of the native grammar compiler.
 */
public class GrammarCompiler {
  private transient long swigCPtr;

  public GrammarCompiler(String params) {
    swigCPtr = recognizerJNI.new_GrammarCompiler(params);
  }

  public void SetVlogLevel(int level) {
    recognizerJNI.GrammarCompiler_SetVlogLevel(swigCPtr, this, level);
  }

  public boolean Compile(CommandsMap commands, String resourceParams) {
    return recognizerJNI.GrammarCompiler_Compile(swigCPtr, this, CommandsMap.getCPtr(commands), commands, resourceParams);
  }

  public synchronized void delete() {
    // Zeroing the handle makes a second delete do nothing.
    if (swigCPtr != 0) {
      recognizerJNI.delete_GrammarCompiler(swigCPtr);
      swigCPtr = 0;
    }
  }
}
