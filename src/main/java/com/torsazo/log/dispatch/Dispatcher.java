package com.torsazo.log.dispatch;

/**
 * Takes serialized events for upload.
 */
public interface Dispatcher {
  void enqueue(String serializedMap);
}
