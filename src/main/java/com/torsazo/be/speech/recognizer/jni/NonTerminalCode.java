/*
 * Gives grammar non-terminal categories fixed integer codes 0 to 5, read back with swigValue.
 */
package com.torsazo.be.speech.recognizer.jni;

public enum NonTerminalCode {
  INVALID_NON_TERMINAL_CODE(0),
  ROOT(1),
  CONTACT(2),
  APPS(3),
  VOICE_ACTION(4),
  SYSCMD(5);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Indexing works directly when position equals code, as it does for every constant here, so 2
   * returns CONTACT at once; any other code falls through to a scan of all constants and then an
   * IllegalArgumentException.
   */
  public static NonTerminalCode swigToEnum(int swigValue) {
    NonTerminalCode[] swigValues = NonTerminalCode.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (NonTerminalCode swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + NonTerminalCode.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private NonTerminalCode() {
    this.swigValue = SwigNext.next++;
  }

  /**
   * Also sets the shared counter to the next code, so a constant declared later without a value
   * would get this value plus one.
   */
  @SuppressWarnings("unused")
  private NonTerminalCode(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private NonTerminalCode(NonTerminalCode swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  static class SwigNext {
    private static int next = 0;

    private SwigNext() {}
  }
}
