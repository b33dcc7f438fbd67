package speech.sdk;

/**
 * Row of the steps table of the schema before version 6; StepTable maps each field to its column.
 */
class StepRecord {
  int id;
  int steps;
  int flag;
  int time;
  int recordTime;
  int distance;
  String account;
  int duration;
}
