package com.torsazo.wear.settings;

/**
 * The watch's setup choices, as the settings pages send them to the watch and back them up on the
 * account server (as JSON, under "setting"): language, country, units, temperature and date
 * format, with the watch's name and the time of the backup (epoch milliseconds).
 */
public class SettingsInfo {
    public String language;
    public String country;
    public String units;
    public String temperature;
    public String dateFormat;
    public String deviceName;
    public long time;
}
