/*
 * Immutable record of one workout segment: whether it is training or rest, and its length in
 * milliseconds.
 */
package com.torsazo.health.companion.sport.viewmodel.pojo;

public class UiTrain {
  // Training type.
  public final Type type;
  // Duration, in millisecond.(ms)
  public final long duration;

  public UiTrain(final Type type, final long duration) {
    this.type = type;
    this.duration = duration;
  }

  public enum Type {
    Relax,
    Train
  }
}
