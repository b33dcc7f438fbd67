package com.torsazo.log.strategy;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes one upload batch: beginBatchArray, then emitPayloadObject for each record while it
 * returns true, then endBatchArray, which sends the batch.
 */
public abstract class BatchPayloadWriter implements Closeable {
  public abstract BatchPayloadWriter beginBatchArray() throws IOException;

  /** Returns false when the record is not taken; it stays queued for the next batch. */
  public abstract boolean emitPayloadObject(String payload) throws IOException;

  public abstract BatchPayloadWriter endBatchArray() throws IOException;
}
