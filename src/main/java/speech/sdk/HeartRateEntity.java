package speech.sdk;

/**
 * Row of the heart_rate table of the schema before version 6.
 */
class HeartRateEntity {
  int id;
  int heartRate;
  int flag;
  int time;
  String account;
}
