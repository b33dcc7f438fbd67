/*
 * Declares the native entry points for a Speex resampler and encoder/decoder. The objects live on
 * the native side and are addressed by the long handle a new_ method returns; later calls take
 * that handle as their first argument, and the matching delete_ method frees it.
 */
package com.torsazo.be.speech.speex.jni;

import speech.sdk.SpeexResampler;
import speech.sdk.SpeexWrapper;

public class speexJNI {
  public final static native long new_SpeexResampler(int jarg1, int jarg2);
  public final static native void delete_SpeexResampler(long jarg1);
  public final static native long new_SpeexWrapper(int jarg1, int jarg2, int jarg3);
  public final static native int SpeexResampler_Resample__SWIG_1(long jarg1, SpeexResampler jarg1_, byte[] jarg2, int jarg3, byte[] jarg4, int jarg5, int jarg6);
  public final static native void delete_SpeexWrapper(long jarg1);
  public final static native int SpeexWrapper_GetInputFrameSize(long jarg1, SpeexWrapper jarg1_);
  public final static native int SpeexWrapper_GetOutputFrameSize(long jarg1, SpeexWrapper jarg1_);
  public final static native int SpeexWrapper_Encode__SWIG_1(long jarg1, SpeexWrapper jarg1_, byte[] jarg2, byte[] jarg3, int jarg4, int jarg5);
  public final static native int SpeexWrapper_Decode(long jarg1, SpeexWrapper jarg1_, byte[] jarg2, int jarg3, short[] jarg4);

  static {
    // Runs once when the class loads, so the first native call fails with UnsatisfiedLinkError if
    // the speex_jni library cannot be found.
    System.loadLibrary("speex_jni");
  }
}
