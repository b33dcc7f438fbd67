/*
 * Names the recognizer model kinds with fixed integer codes 0 to 5 in declaration order; swigValue
 * returns a constant's code and swigToEnum resolves a code, failing with IllegalArgumentException
 * when none matches.
 */
package com.torsazo.be.speech.recognizer.jni;

public enum ModelType {
  kGeneralModel(0),
  kMultiKeywordModel(1),
  kContactsOnlyModel(2),
  kEnglishModel(3),
  kGarbageModel(4),
  kPoiModel(5);

  public final int swigValue() {
    return swigValue;
  }

  public static ModelType swigToEnum(int swigValue) {
    ModelType[] swigValues = ModelType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ModelType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ModelType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ModelType() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ModelType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ModelType(ModelType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Keeps the running counter outside the enum because Java forbids enum constructors from reading
   * the enum's own non-constant static fields; each int constructor sets it to its value plus one,
   * which only a no-argument constant would use.
   */
  static class SwigNext {
    private static int next = 0;

    private SwigNext() {}
  }
}
