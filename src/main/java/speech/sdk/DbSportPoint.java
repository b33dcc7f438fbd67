/*
 * Holds one sample of a sport session as plain fields: its time, heart rate, step count, position
 * with accuracy, distance, speed, calories and swim figures, plus the id of the session record it
 * belongs to. getLatitude, getLongitude and getAccuracy with their setters are second names for
 * lat, lon and acc, so both pairs read and write the same field. The owning DbSportRecord is found
 * by recordId through the DaoProvider given to setDaoSession and is kept in record after the first
 * load. setRecord writes the cached record and recordId together.
 */
package speech.sdk;
/**
 * A row of fitness.db's POINT table: one sample of a sport session (DbSportPointDao).
 */
public class DbSportPoint {
    private Long id;
    /**
     * time, lat, lon and acc are primitives, so unlike the boxed fields they are never null and
     * read 0 on a point built with the no-argument constructor.
     */
    private long time;
    private Integer heart;
    private Integer step;
    private double lat;
    private double lon;
    private float acc;
    private Integer distance;
    private Float speed;
    private Float calorie;
    private Long recordId;
    private Boolean resume;
    private Float swimTrips;
    private Integer swimDistance;
    private Integer swimStroke;
    private Integer swimType;
    /**
     * Both fields are transient, so Java serialization leaves them out, and a copy made that way
     * has no session and no cached record until setDaoSession or setRecord is called.
     */
    private transient DaoProvider daoSession;
    private transient DbSportRecord record;

    public DbSportPoint() {
    }

    /**
     * Takes every column in the order the fields are declared. It sets neither the session nor the
     * cached record, so getRecord returns null on such a point until setDaoSession is called.
     */
    public DbSportPoint(Long id, long time, Integer heart, Integer step, double lat, double lon, float acc, Integer distance, Float speed, Float calorie, Long recordId, Boolean resume, Float swimTrips, Integer swimDistance, Integer swimStroke, Integer swimType) {
        this.id = id;
        this.time = time;
        this.heart = heart;
        this.step = step;
        this.lat = lat;
        this.lon = lon;
        this.acc = acc;
        this.distance = distance;
        this.speed = speed;
        this.calorie = calorie;
        this.recordId = recordId;
        this.resume = resume;
        this.swimTrips = swimTrips;
        this.swimDistance = swimDistance;
        this.swimStroke = swimStroke;
        this.swimType = swimType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Integer getHeart() {
        return heart;
    }

    public void setHeart(Integer heart) {
        this.heart = heart;
    }

    public Integer getStep() {
        return step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public float getAcc() {
        return acc;
    }

    public void setAcc(float acc) {
        this.acc = acc;
    }

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public Float getSpeed() {
        return speed;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public Float getCalorie() {
        return calorie;
    }

    public void setCalorie(Float calorie) {
        this.calorie = calorie;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Boolean getResume() {
        return resume;
    }

    public void setResume(Boolean resume) {
        this.resume = resume;
    }

    public Float getSwimTrips() {
        return swimTrips;
    }

    public void setSwimTrips(Float swimTrips) {
        this.swimTrips = swimTrips;
    }

    public Integer getSwimDistance() {
        return swimDistance;
    }

    public void setSwimDistance(Integer swimDistance) {
        this.swimDistance = swimDistance;
    }

    public Integer getSwimStroke() {
        return swimStroke;
    }

    public void setSwimStroke(Integer swimStroke) {
        this.swimStroke = swimStroke;
    }

    public Integer getSwimType() {
        return swimType;
    }

    public void setSwimType(Integer swimType) {
        this.swimType = swimType;
    }

    public double getLatitude() {
        return lat;
    }

    public void setLatitude(double latitude) {
        this.lat = latitude;
    }

    public double getLongitude() {
        return lon;
    }

    public void setLongitude(double longitude) {
        this.lon = longitude;
    }

    public float getAccuracy() {
        return acc;
    }

    public void setAccuracy(float accuracy) {
        this.acc = accuracy;
    }

    /** Called by DbSportPointDao when the entity is loaded or inserted. */
    public void setDaoSession(DaoProvider daoSession) {
        this.daoSession = daoSession;
    }

    /** The session this point belongs to (RECORD_ID), read once through the session. */
    public DbSportRecord getRecord() {
        // Loads only when nothing is cached, recordId is set and a session exists. If the load
        // returns null, the field stays null and the next call loads again.
        if (record == null && recordId != null && daoSession != null) {
            record = daoSession.getRecordDao().load(recordId);
        }
        return record;
    }

    public void setRecord(DbSportRecord record) {
        this.record = record;
        // A null record clears recordId too, and so does a record whose own id is still null.
        this.recordId = record == null ? null : record.getId();
    }
}
