/*
 * Fixed set of codec direction constants whose integers go to native code: ENCODE is 0 and DECODE,
 * numbered next, is 1.
 */
package speech.sdk;

public final class SpeexDirection {
  public static final SpeexDirection ENCODE = new SpeexDirection("ENCODE", 0);
  public static final SpeexDirection DECODE = new SpeexDirection("DECODE");

  public final int getValue() { return swigValue; }

  public String toString() { return swigName; }

  private SpeexDirection(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private SpeexDirection(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    // The next implicitly numbered constant continues from here. The later swigNext = 0
    // initializer runs after both constants are built.
    swigNext = swigValue+1;
  }

  private static SpeexDirection[] swigValues = { ENCODE, DECODE };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
