package speech.sdk;

import android.support.annotation.NonNull;

/**
 * Row of the section table: the steps and exercise minutes of one 30-minute window.
 */
class SectionEntity {
  int id;
  int time;
  int steps;
  int exercise;
  int status;

  public void mergeFrom(@NonNull StepSample section) {
    this.time = section.timestamp;
    this.steps = section.steps;
    this.exercise = section.exerciseMinutes;
  }

  StepSample toSection() {
    StepSample section = new StepSample();
    section.timestamp = this.time;
    section.steps = this.steps;
    section.exerciseMinutes = this.exercise;
    return section;
  }
}
