/*
 * Gives each recognizer action a fixed integer code and converts between the two: swigValue reads
 * a constant's code and swigToEnum maps a code back to its constant. Every constant passes an
 * explicit value, so the codes run 0 to 13 in declaration order.
 */
package com.torsazo.be.speech.recognizer.jni;

public enum ActionCodeType {
  INVALID_ACTION_CODE(0),
  CALL(1),
  SMS(2),
  VOICE_ACTIONS(3),
  GARBAGE(4),
  OPEN_APP(5),
  CLOSE_APP(6),
  UNKNOWN_CODE(7),
  CALL_NUM(8),
  ENABLE_SYSTEM_CMD(9),
  DISABLE_SYSTEM_CMD(10),
  KEYWORDS(11),
  APP(12),
  SYSTEM_CMD(13);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Tries the constant at index swigValue first, which hits whenever codes equal positions as they
   * do here (5 gives OPEN_APP at once); otherwise it scans all constants and throws
   * IllegalArgumentException, e.g. for -1 or 14.
   */
  public static ActionCodeType swigToEnum(int swigValue) {
    ActionCodeType[] swigValues = ActionCodeType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ActionCodeType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ActionCodeType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ActionCodeType() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ActionCodeType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ActionCodeType(ActionCodeType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  static class SwigNext {
    private static int next = 0;

    private SwigNext() {}
  }
}
