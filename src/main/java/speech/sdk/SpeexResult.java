/*
 * Native result codes as constants: SUCCESS is 0, END_OF_STREAM is 1 and ERROR is 2. swigToEnum
 * maps an integer from native code back to one of these.
 */
package speech.sdk;

public final class SpeexResult {
  public static final SpeexResult SUCCESS = new SpeexResult("SUCCESS", 0);
  public static final SpeexResult END_OF_STREAM = new SpeexResult("END_OF_STREAM");
  public static final SpeexResult ERROR = new SpeexResult("ERROR");

  public String toString() { return swigName; }

  public static SpeexResult swigToEnum(int swigValue) {
    // Fast path: a code that equals its array index is returned directly, e.g. 2 gives ERROR.
    // Otherwise every constant is scanned, and an unknown code such as 5 throws
    // IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + SpeexResult.class + " with value " + swigValue);
  }

  private SpeexResult(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private SpeexResult(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private static SpeexResult[] swigValues = { SUCCESS, END_OF_STREAM, ERROR };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
