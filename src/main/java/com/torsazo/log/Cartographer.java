package com.torsazo.log;

import java.io.IOException;
import java.util.Map;

/**
 * Turns maps into JSON and back, through Segment's Cartographer (lenient, not pretty printed).
 */
public class Cartographer {
  public static final Cartographer INSTANCE = new Cartographer();

  private final com.segment.analytics.Cartographer cartographer =
      new com.segment.analytics.Cartographer.Builder().lenient(true).prettyPrint(false).build();

  private Cartographer() {
  }

  /** Maps nested in the JSON come back as maps, arrays as lists. */
  @SuppressWarnings("unchecked")
  public <K, V> Map<K, V> fromJson(String json) throws IOException {
    return (Map<K, V>) cartographer.fromJson(json);
  }

  public String toJson(Map<?, ?> map) throws IOException {
    return cartographer.toJson(map);
  }
}
