/*
 * Wraps a native Speex codec that is created for one bandwidth, compression level and direction.
 * encode and decode pass Java arrays to native code, and decode maps the returned status code to a
 * SpeexResult. The frame-size queries report the sizes the native codec uses. dispose, also run
 * from finalize, deletes the native object at most once and only when this wrapper owns it.
 */
package speech.sdk;

import com.torsazo.be.speech.speex.jni.speexJNI;

public class SpeexWrapper {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected SpeexWrapper(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected void finalize() {
    dispose();
  }

  // Frees the native codec if this wrapper owns it.
  public synchronized void dispose() {
    // Zeroing the handle makes a second dispose, or the later finalize, do nothing.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        speexJNI.delete_SpeexWrapper(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public SpeexWrapper(SpeexBandwidth bandwidth, int compressionLevel, SpeexDirection direction) {
    // The constants are passed as their integers, e.g. WIDEBAND with DECODE passes 1 and 1.
    this(speexJNI.new_SpeexWrapper(bandwidth.getValue(), compressionLevel, direction.getValue()), true);
  }

  public int encode(byte[] input, byte[] output, int max_bytes_in_output, int instantaneous_quality) {
    return speexJNI.SpeexWrapper_Encode__SWIG_1(swigCPtr, this, input, output, max_bytes_in_output, instantaneous_quality);
  }

  public SpeexResult decode(byte[] input_buffer, int input_size, short[] output_buffer) {
    // A status code outside 0 to 2 makes swigToEnum throw IllegalArgumentException.
    return SpeexResult.swigToEnum(speexJNI.SpeexWrapper_Decode(swigCPtr, this, input_buffer, input_size, output_buffer));
  }

  public int getInputFrameSize() {
    return speexJNI.SpeexWrapper_GetInputFrameSize(swigCPtr, this);
  }

  public int getOutputFrameSize() {
    return speexJNI.SpeexWrapper_GetOutputFrameSize(swigCPtr, this);
  }

}
