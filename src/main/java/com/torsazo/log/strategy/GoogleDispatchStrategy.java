/*
 * Reuses the parent strategy's URL building and batch writer, adding one extra query flag to each
 * report URL; the writer it creates calls back into this subclass, so its batches carry the flag.
 */
package com.torsazo.log.strategy;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

/**
 * A sample google implementation of a {@link DispatchStrategy}.
 */
public class GoogleDispatchStrategy extends TicwearDispatchStrategy {
  private static final String TAG = GoogleDispatchStrategy.class.getSimpleName();

  public GoogleDispatchStrategy(Context context) {
    super(context);
  }

  @Override protected String getReportUrl(String type) {
    return super.getReportUrl(type)
        + "&sidewear=1";
  }

  @Override
  public BatchPayloadWriter createBatchWriter(Map<String, String> params) throws IOException {
    return new TicwearDispatchStrategy.TicwearBatchPayloadWriter(params, this);
  }
}
