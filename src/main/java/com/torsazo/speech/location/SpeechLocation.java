/*
 * Holds a location as string latitude and longitude, region names from country down to street, a
 * GeoPoint2 and a coordinate type, and formats them into text. The string fields start as empty
 * strings, so the formatting methods can append them before any setter runs. getAddress builds the
 * region string that toLocationString appends after the coordinates, while toCsvString writes a
 * fixed comma-separated row.
 */
package com.torsazo.speech.location;

import speech.sdk.GeoPoint2;
import speech.sdk.StringUtils;

public class SpeechLocation {
    private String latitude = "";
    private String longitude = "";
    private String country = "";
    private String province = "";
    private String city = "";
    private String district = "";
    private String street = "";
    /**
     * detail starts non-null; toCsvString reads its latitude and longitude directly, so setting it
     * to null makes that call throw NullPointerException.
     */
    private GeoPoint2 detail = new GeoPoint2();
    private Type coordinateType = Type.BAIDU;

    public enum Type{
        BAIDU,
        GCJ
    }

    /**
     * 设置纬度
     * @param latitude
     */
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * 设置经度
     * @param longitude
     */
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }



    /**
     * 获取国家
     */
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * 设置省份
     * @param province
     */
    public void setProvince(String province) {
        this.province = province;
    }

    /**
     *  获取城市
     */
    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     *  GeoPoint 2 类
     * @return
     */
    public GeoPoint2 getDetail() {
        return detail;
    }

    public void setDetail(GeoPoint2 detail) {
        this.detail = detail;
    }

    /**
     * 获取地址信息
     * @return
     */
    public String getAddress(){
        // Each level is appended only when it and every broader level are non-empty, so the
        // address stops at the first gap: country "A", province "" and city "C" yield just "A".
        // The district is the deepest level used.
        StringBuffer address = new StringBuffer();
        if (StringUtils.isNotEmpty(country)) {
            address.append(country);
            if (StringUtils.isNotEmpty(province)) {
                address.append(province);
                if (StringUtils.isNotEmpty(city)) {
                    address.append(city);
                    if (StringUtils.isNotEmpty(district)) {
                        address.append(district);
                        return  address.toString();
                    }
                    return  address.toString();
                }
                return  address.toString();
            }
            return  address.toString();
        }
        return  address.toString();
    }

    /**
     * 转换成 Location String
     * @return  Location String
     */
    public String toLocationString() {
        // Latitude, longitude and address are joined with no separator, and the longitude and
        // address are added only when latitude is present; latitude "1.5", longitude "2.5" and
        // address "A" give "1.52.5A".
        StringBuffer location = new StringBuffer();
        if (StringUtils.isNotEmpty(latitude)) {
            location.append(latitude);
            if (StringUtils.isNotEmpty(longitude)) {
                location.append(longitude).append(this.getAddress());
                return  location.toString();
            }
            return  location.toString();
        }
        return  location.toString();
    }

    /**
     * 转换成 .csv 格式日志
     * @return
     */
    public String toCsvString() {
        // Writes eight values in a fixed order: latitude, longitude, country, province, city,
        // district, then the detail point's latitude and longitude. Readers of the row depend on
        // this column order.
        return new StringBuffer()
                .append(this.latitude).append(",")
                .append(this.longitude).append(",")
                .append(this.country).append(",")
                .append(this.province).append(",")
                .append(this.city).append(",")
                .append(this.district).append(",")
                .append(this.detail.getLat()).append(",")
                .append(this.detail.getLng()).toString();
    }
}
