/*
 * Database row for one day's summary; maxSteps and maxCalories hold a sample's distance and
 * calorie, and mergeFrom only raises them, so a stored 500 stays when a 300 arrives.
 */
package speech.sdk;

import android.support.annotation.NonNull;

class SummaryEntity {
  int id;
  int time;
  int steps;
  int maxCalories;
  int maxSteps;
  int status;

  public void mergeFrom(@NonNull DistanceSample2 summary) {
    this.time = summary.timestamp;
    if (summary.distance > this.maxSteps) {
      this.maxSteps = summary.distance;
    }
    if (summary.calorie > this.maxCalories) {
      this.maxCalories = (int) summary.calorie;
    }
  }

  DistanceSample2 toSummary() {
    DistanceSample2 summary = new DistanceSample2();
    summary.timestamp = this.time;
    summary.distance = this.maxSteps;
    summary.calorie = this.maxCalories;
    return summary;
  }
}
