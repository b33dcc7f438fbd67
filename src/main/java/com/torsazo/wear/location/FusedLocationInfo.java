/*
 * A plain mutable holder of one location fix and its resolved address, with no validation; every
 * field stays zero or null until set. SharedWearInfoHelper.getLastLocation treats a latitude and
 * longitude both of 0 as no stored location.
 */
package com.torsazo.wear.location;

/**
 * A location as the location service keeps it: coordinates in Mars (GCJ-02) degrees, with the
 * address it was resolved to.
 */
public class FusedLocationInfo {
    /**
     * Latitude and longitude default to 0, the same pair that the last-location reader takes to
     * mean nothing stored.
     */
    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;
    private float bearing;
    private float speed;
    /**
     * Text parts of the resolved address: the full address, then city, country, county and
     * province, each null until set.
     */
    private String address;
    private String city;
    private String country;
    private String county;
    private String province;
    /**
     * Single-byte fields kept as stored; nothing here interprets their values.
     */
    private byte confidence;
    private byte type;
    /**
     * Set explicitly; nothing here fills it when the object is created.
     */
    private long createTime;

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public double getAltitude() { return altitude; }
    public void setAltitude(double altitude) { this.altitude = altitude; }
    public float getAccuracy() { return accuracy; }
    public void setAccuracy(float accuracy) { this.accuracy = accuracy; }
    public float getBearing() { return bearing; }
    public void setBearing(float bearing) { this.bearing = bearing; }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getCounty() { return county; }
    public void setCounty(String county) { this.county = county; }
    public String getProvince() { return province; }
    public void setProvince(String province) { this.province = province; }
    public byte getConfidence() { return confidence; }
    public void setConfidence(byte confidence) { this.confidence = confidence; }
    public byte getType() { return type; }
    public void setType(byte type) { this.type = type; }
    public long getCreateTime() { return createTime; }
    public void setCreateTime(long createTime) { this.createTime = createTime; }
}
