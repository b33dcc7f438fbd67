/*
 * Plain record holding one calorie row's id, values and account.
 */
package speech.sdk;

@Deprecated
class CalorieEntity {
  int rowId;
  int calorie;
  int flag;
  int time;
  String account;
}
