/*
 * Converts between the wire-level SportRecord with its RecordPoint entries and the app's
 * SportRecordModel, SportPoint and SportSession. In both directions a negative number means unset,
 * so such fields are skipped and the target keeps its default. Points leaving the app are
 * converted to GPS from the map coordinate system given by mapSp, and incoming points are
 * converted from GPS into that system. An accuracy of -1 marks a point with no location. toSession
 * and fromSession combine the record and point conversions.
 */
package speech.sdk;

import com.torsazo.wear.util.GeoPoint;
import com.torsazo.wear.util.GeoUtil;

import java.util.ArrayList;
import java.util.List;

public class SportRecordMapper {

  public static SportPoint toSportPoint(SportRecord.RecordPoint rp) {
    SportPoint s = new SportPoint();

    // Example: rp.heart of -1 leaves s.heart at its default, while 0 is copied. resume is copied
    // without a check.
    if (rp.time >= 0)          s.time = rp.time;
    if (rp.distance >= 0)      s.distance = rp.distance;
    if (rp.heart >= 0)         s.heart = rp.heart;
    if (rp.step >= 0)          s.step = rp.step;
    if (rp.speed >= 0.0f)      s.speed = rp.speed;
    if (rp.calorie >= 0.0f)    s.calorie = rp.calorie;
    s.resume = rp.resume;
    if (rp.swimTrips >= 0.0f)  s.swimTrips = rp.swimTrips;
    if (rp.swimStroke >= 0)    s.swimStroke = rp.swimStroke;
    if (rp.swimType >= 0)      s.swimType = rp.swimType;

    return s;
  }

  // mapSp: 1 = Mars coordinates, 2 = Baidu coordinates, anything else = GPS.
  public static SportRecord.RecordPoint toRecordPoint(SportPoint s, int mapSp) {
    SportRecord.RecordPoint rp = new SportRecord.RecordPoint();

    if (s.time >= 0)           rp.time = s.time;
    if (s.distance >= 0)       rp.distance = s.distance;
    if (s.heart >= 0)          rp.heart = s.heart;
    if (s.step >= 0)           rp.step = s.step;
    if (s.speed >= 0.0f)       rp.speed = s.speed;
    if (s.calorie >= 0.0f)     rp.calorie = s.calorie;
    rp.resume = s.resume;
    if (s.swimTrips >= 0.0f)   rp.swimTrips = s.swimTrips;
    if (s.swimStroke >= 0)     rp.swimStroke = s.swimStroke;
    if (s.swimType >= 0)       rp.swimType = s.swimType;

    // Points with no location, or with one that isValid rejects, keep the RecordPoint's default
    // coordinates and accuracy.
    if (s.location != null && s.location.isValid()) {
      GeoPoint geo = GeoPoint.parseFromDouble(s.location.latitude, s.location.longitude);
      // Any mapSp other than 1 or 2 leaves the coordinates unchanged.
      switch (mapSp) {
        case 1:
          geo = GeoUtil.convertMarsGeoToGPS(geo);
          break;
        case 2:
          geo = GeoUtil.convertBaiduToGPSGeo(geo);
          break;
      }
      rp.accuracy = s.location.accuracy;
      rp.latitude = geo.getLat();
      rp.longitude = geo.getLng();
    }

    return rp;
  }

  public static PointExtras toLocation(SportRecord.RecordPoint rp, int mapSp) {
    // -1 is the same no-location marker that mergePoint stores, so such points come back with a
    // null location.
    if (rp.accuracy != -1f) {
      PointExtras snapshot = new PointExtras(rp.time);
      GeoPoint geo = GeoPoint.parseFromDouble(rp.latitude, rp.longitude);
      // The reverse of toRecordPoint: GPS values from the record are turned into the map's
      // coordinate system.
      switch (mapSp) {
        case 1:
          geo = GeoUtil.convertGPSToMarsGeo(geo);
          break;
        case 2:
          geo = GeoUtil.convertGPSToBaiduGeo(geo);
          break;
      }
      snapshot.latitude = geo.getLat();
      snapshot.longitude = geo.getLng();
      snapshot.accuracy = rp.accuracy;
      return snapshot;
    } else {
      return null;
    }
  }

  public static SportRecordModel toRecordModel(SportRecord sr) {
    // The id is passed to the constructor even when it is null.
    SportRecordModel m = new SportRecordModel(sr.id);

    if (sr.accountId != null)   m.accountId = sr.accountId;
    if (sr.id != null)          m.id = sr.id;
    if (sr.type >= 0)           m.type = Converter.toSportType(sr.type);
    if (sr.targetType >= 0)     m.targetType = Converter.toTargetType(sr.targetType);
    if (sr.targetValue >= 0.0f) m.targetValue = sr.targetValue;
    if (sr.startTime >= 0)      m.startTime = sr.startTime;
    if (sr.endTime >= 0)        m.endTime = sr.endTime;
    if (sr.time >= 0)           m.time = sr.time;
    if (sr.distance >= 0)       m.distance = sr.distance;
    if (sr.calorie >= 0.0f)     m.calorie = sr.calorie;
    if (sr.heart >= 0)          m.heart = sr.heart;
    if (sr.step >= 0)           m.step = sr.step;
    // A null groups field leaves the model's groups as constructed; a non-null one replaces them.
    if (sr.groups != null) {
      m.groups.clear();
      m.groups.addAll(SportRecordModel.toGroupList(sr.groups));
    }
    if (sr.swimTrips >= 0)      m.swimTrips = sr.swimTrips;
    if (sr.swimStroke >= 0)     m.swimStroke = sr.swimStroke;
    if (sr.swimPoolLength >= 0) m.swimPoolLength = sr.swimPoolLength;

    return m;
  }

  public static SportRecord toSportRecord(SportRecordModel m) {
    SportRecord s = new SportRecord();

    if (m.accountId != null)     s.accountId = m.accountId;
    if (m.id != null)            s.id = m.id;
    if (m.type != null)          s.type = Converter.fromSportType(m.type);
    if (m.targetType != null)    s.targetType = Converter.fromTargetType(m.targetType);
    if (m.targetValue >= 0.0f)   s.targetValue = m.targetValue;
    if (m.startTime >= 0)        s.startTime = m.startTime;
    if (m.endTime >= 0)          s.endTime = m.endTime;
    if (m.time >= 0)             s.time = m.time;
    if (m.distance >= 0)         s.distance = m.distance;
    if (m.calorie >= 0.0f)       s.calorie = m.calorie;
    if (m.heart >= 0)            s.heart = m.heart;
    if (m.step >= 0)             s.step = m.step;
    // An empty group list leaves s.groups at its default.
    if (!m.groups.isEmpty())     s.groups = SportRecordModel.fromGroupList(m.groups);
    if (m.swimTrips >= 0.0f)     s.swimTrips = m.swimTrips;
    if (m.swimStroke >= 0)       s.swimStroke = m.swimStroke;
    if (m.swimPoolLength >= 0)   s.swimPoolLength = m.swimPoolLength;

    return s;
  }

  public static SportSession toSession(SportRecord r, int mapSp) {
    SportRecordModel m = toRecordModel(r);
    PointList ps = new PointList();
    if (r.points != null) {
      for (SportRecord.RecordPoint p : r.points) {
        SportPoint s = toSportPoint(p);
        // The location is set separately and is null for points with accuracy -1.
        s.location = toLocation(p, mapSp);
        ps.addPoint(s);
      }
    }
    return new SportSession(m, ps);
  }

  public static SportRecord fromSession(SportSession s, int mapSp) {
    SportRecord r = toSportRecord(s.getRecord());
    PointList ps = s.getPoints();
    // With no points, r.points keeps whatever a new SportRecord starts with.
    if (ps.size() > 0) {
      List<SportRecord.RecordPoint> rps = new ArrayList<>(ps.size());
      for (SportPoint p : ps.getPoints()) {
        rps.add(toRecordPoint(p, mapSp));
      }
      r.points = rps;
    }
    return r;
  }
}
