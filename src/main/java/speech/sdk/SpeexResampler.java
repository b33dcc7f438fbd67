/*
 * Wraps a native resampler handle. The public constructor creates one for the ratio
 * numerator/denominator and owns it, and resample forwards the buffers and sizes to native code.
 * dispose, also run from finalize, deletes the native object at most once.
 */
package speech.sdk;

import com.torsazo.be.speech.speex.jni.speexJNI;

public class SpeexResampler {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected SpeexResampler(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected void finalize() {
    dispose();
  }

  // Frees the native resampler if this wrapper owns it.
  public synchronized void dispose() {
    // Zeroing the handle makes repeated calls, including the one from finalize, do nothing.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        speexJNI.delete_SpeexResampler(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public SpeexResampler(int numerator, int denominator) {
    this(speexJNI.new_SpeexResampler(numerator, denominator), true);
  }

  public int resample(byte[] input_buffer, int input_size, byte[] output_buffer, int availible_output, int num_channels) {
    return speexJNI.SpeexResampler_Resample__SWIG_1(swigCPtr, this, input_buffer, input_size, output_buffer, availible_output, num_channels);
  }

}
