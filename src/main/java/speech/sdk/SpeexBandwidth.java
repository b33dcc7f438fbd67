/*
 * Fixed set of bandwidth constants whose integer values go to the native codec: NARROWBAND is 0
 * and WIDEBAND takes the next value, 1.
 */
package speech.sdk;

public final class SpeexBandwidth {
  public static final SpeexBandwidth NARROWBAND = new SpeexBandwidth("NARROWBAND", 0);
  public static final SpeexBandwidth WIDEBAND = new SpeexBandwidth("WIDEBAND");

  public final int getValue() { return swigValue; }

  public String toString() { return swigName; }

  private SpeexBandwidth(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private SpeexBandwidth(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    // Sets the counter so the next constant without an explicit value gets swigValue+1. The later
    // swigNext = 0 initializer runs only after both constants exist.
    swigNext = swigValue+1;
  }

  private static SpeexBandwidth[] swigValues = { NARROWBAND, WIDEBAND };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
