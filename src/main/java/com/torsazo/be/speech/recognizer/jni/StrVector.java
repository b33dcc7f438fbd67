/*
 * Presents a native string vector as a Java list that can grow only at its end: add, size and get
 * each call native code, and inherited mutators such as set or remove throw
 * UnsupportedOperationException.
 */
package com.torsazo.be.speech.recognizer.jni;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * SWIG wrapper of the native std::vector&lt;std::string&gt;, as a Java list.
 */
public class StrVector extends AbstractList<String> implements RandomAccess {
  private transient long swigCPtr;

  public StrVector() {
    swigCPtr = recognizerJNI.new_StrVector();
  }

  protected static long getCPtr(StrVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  public boolean add(String x) {
    recognizerJNI.StrVector_add(swigCPtr, this, x);
    // Always true, as the List contract asks of add when the list changed.
    return true;
  }

  @Override
  public int size() {
    return recognizerJNI.StrVector_size(swigCPtr, this);
  }

  @Override
  public String get(int i) {
    return recognizerJNI.StrVector_get(swigCPtr, this, i);
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      recognizerJNI.delete_StrVector(swigCPtr);
      swigCPtr = 0;
    }
  }
}
