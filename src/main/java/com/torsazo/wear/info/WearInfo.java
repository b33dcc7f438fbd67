package com.torsazo.wear.info;

/**
 * The watch's answer to "/companion/sync_wear_info" (JSON): the version number of its system.
 */
public class WearInfo {
    public int wearVersionNumber;

    @Override
    public String toString() {
        return "WearInfo{wearVersionNumber=" + wearVersionNumber + '}';
    }
}
