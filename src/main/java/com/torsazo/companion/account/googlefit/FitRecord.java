/*
 * Wraps a Recorder's fields in a serializable subtype. cloneFromRecord builds a FitRecord by
 * assigning the listed fields one by one. obtainRecordIds hands out a list of Recorder items that
 * is created on first request.
 */
package com.torsazo.companion.account.googlefit;

import com.torsazo.health.companion.provider.Recorder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FitRecord extends Recorder implements Serializable {
  public List<Recorder.Item> recordIds;

  /**
   * Creates the list lazily so callers can add to it without a null check; later calls return the
   * same list.
   */
  public List<Recorder.Item> obtainRecordIds() {
    if (recordIds == null) {
      recordIds = new ArrayList<>();
    }
    return recordIds;
  }

  public static FitRecord cloneFromRecord(Recorder recorder) {
    FitRecord fitRecord = new FitRecord();
    fitRecord.steps = recorder.steps;
    fitRecord.cals = recorder.cals;
    fitRecord.distances = recorder.distances;
    fitRecord.durations = recorder.durations;
    fitRecord.endTime = recorder.endTime;
    fitRecord.err_code = recorder.err_code;
    fitRecord.err_msg = recorder.err_msg;
    fitRecord.goal = recorder.goal;
    fitRecord.heart_rates = recorder.heart_rates;
    fitRecord.interval = recorder.interval;
    fitRecord.startTime = recorder.startTime;
    fitRecord.total = recorder.total;
    return fitRecord;
  }
}
