/*
 * Plain mutable holder of five public fields for a hotword update setting, with a toString that
 * prints them all and quotes the string values.
 */
package speech.sdk;

public class HotwordUpdateConfig {
    public boolean autoUpdate;
    public String appName;
    public int version;
    public String model;
    public String uid;

    @Override
    public String toString() {
        return "HotwordUpdateConfig{" +
                "autoUpdate=" + autoUpdate +
                ", appName='" + appName + '\'' +
                ", version=" + version +
                ", model='" + model + '\'' +
                ", uid='" + uid + '\'' +
                '}';
    }
}
