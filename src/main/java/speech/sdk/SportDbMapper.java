/*
 * Converts between database entities and the app's record and point models, and does the bit
 * arithmetic for per-record sync flags. Record conversion gives up on entries with no hash. The
 * merge methods write model values into an existing entity so that its row id is kept.
 */
package speech.sdk;

import android.support.annotation.NonNull;

public class SportDbMapper {

  public static SportRecordModel toRecordModel(DbSportRecord s) {
    if (s == null) { return null; }

    String id = s.getHash();
    // A row without a hash yields null, so callers that add the result to a list may add null.
    if (id == null || id.equals("")) { return null; }

    SportRecordModel m = new SportRecordModel(id);

    m.type = Converter.toSportType(s.getType());
    m.targetValue = s.getTargetValue();
    m.targetType = Converter.toTargetType(s.getTargetType());

    m.startTime = s.getStartTime();
    m.endTime = s.getEndTime();
    m.time = s.getTime();
    m.distance = s.getDistance();
    m.calorie = s.getCalorie();
    m.heart = s.getHeart();
    m.step = s.getStep();

    m.accountId = s.getAccountId();
    // Nullable columns are copied only when set; otherwise the model keeps its own default.
    if (s.getSwimPoolLength() != null) { m.swimPoolLength = s.getSwimPoolLength(); }
    if (s.getSwimTrips() != null) { m.swimTrips = s.getSwimTrips(); }
    if (s.getSwimStroke() != null) { m.swimStroke = s.getSwimStroke(); }

    m.groups.clear();
    m.groups.addAll(SportRecordModel.toGroupList(s.getGroups()));

    return m;
  }

  public static SportPoint toPointModel(DbSportPoint s) {
    SportPoint p = new SportPoint();

    p.time = s.getTime();
    p.distance = s.getDistance();
    p.speed = s.getSpeed();
    p.heart = s.getHeart();
    p.step = s.getStep();
    p.calorie = s.getCalorie();
    // Every loaded point gets a location object, even a row stored without one, whose accuracy is
    // then -1.
    p.location = new PointExtras();

    if (s.getResume() != null) { p.resume = s.getResume(); }
    if (s.getSwimTrips() != null) { p.swimTrips = s.getSwimTrips(); }
    if (s.getSwimStroke() != null) { p.swimStroke = s.getSwimStroke(); }
    if (s.getSwimType() != null) { p.swimType = s.getSwimType(); }

    p.location.latitude = s.getLatitude();
    p.location.longitude = s.getLongitude();
    p.location.accuracy = s.getAccuracy();

    return p;
  }

  public static DbSportRecord toDbRecord(SportRecordModel m) {
    // Returns null when the model or its id is missing.
    return mergeRecord(null, m);
  }

  public static DbSportRecord mergeRecord(DbSportRecord s, SportRecordModel m) {
    if (m == null) { return s; }

    String id = m.id;
    // A model with no id leaves s untouched, and s may be null.
    if (id == null || id.equals("")) { return s; }

    if (s == null) {
      s = new DbSportRecord();
    }

    s.setHash(m.id);
    s.setType(Converter.fromSportType(m.type));
    s.setTargetType(Converter.fromTargetType(m.targetType));
    s.setTargetValue(m.targetValue);

    s.setStartTime(m.startTime);
    s.setEndTime(m.endTime);
    s.setTime(m.time);
    s.setDistance(m.distance);
    s.setCalorie(m.calorie);
    s.setHeart(m.heart);
    s.setStep(m.step);

    s.setAccountId(m.accountId);

    s.setGroups(SportRecordModel.fromGroupList(m.groups));

    s.setSwimTrips(m.swimTrips);
    s.setSwimPoolLength(m.swimPoolLength);
    s.setSwimStroke(m.swimStroke);

    return s;
  }

  public static DbSportPoint toDbPoint(@NonNull DbSportRecord record, @NonNull SportPoint m) {
    DbSportPoint s = new DbSportPoint();
    s.setRecord(record);
    return mergePoint(s, m);
  }

  public static DbSportPoint mergePoint(@NonNull DbSportPoint s, @NonNull SportPoint m) {
    s.setTime(m.time);
    s.setDistance(m.distance);
    s.setSpeed(m.speed);
    s.setHeart(m.heart);
    s.setStep(m.step);
    s.setCalorie(m.calorie);

    s.setResume(m.resume);
    s.setSwimTrips(m.swimTrips);
    s.setSwimStroke(m.swimStroke);
    s.setSwimType(m.swimType);

    if (m.location != null) {
      s.setLatitude(m.location.latitude);
      s.setLongitude(m.location.longitude);
      s.setAccuracy(m.location.accuracy);
    } else {
      // -1 marks a point without a location
      s.setAccuracy(-1f);
    }

    return s;
  }

  // Maps a sync target name to its flag bit.
  public static int typeToCode(String type) {
    // type must not be null. An unknown name gives 0, for which hasFlag is false and setFlag
    // changes nothing.
    if (type.equals("main")) {
      return 1;
    } else if (type.equals("peer")) {
      return 2;
    }
    return 0;
  }

  public static int addFlags(int flag0, int flag1) {
    return flag0 | flag1;
  }

  public static int removeFlags(int flag0, int flag1) {
    // Clears only the given bits: removeFlags(3, 1) is 3 & ~1 = 2.
    return flag0 & ~flag1;
  }
}
