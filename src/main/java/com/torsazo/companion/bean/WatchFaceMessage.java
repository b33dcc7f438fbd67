package com.torsazo.companion.bean;

/**
 * The JSON body of the watch-face messages between phone and watch: the face key (package/class)
 * in message, the package of an added or removed face, the digital face's background index.
 */
public class WatchFaceMessage {
    private String message;
    private String packageName;
    private Integer diyBackgroundIndex;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Integer getDiyBackgroundIndex() {
        return diyBackgroundIndex;
    }

    public void setDiyBackgroundIndex(Integer diyBackgroundIndex) {
        this.diyBackgroundIndex = diyBackgroundIndex;
    }
}
