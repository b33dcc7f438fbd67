package com.torsazo.wear.info;

import com.torsazo.companion.setting.CompanionSetting;

import speech.sdk.JsonParser;

/**
 * The watch's details as it reports them on "/companion/sync_wear_info" (JSON), the path the phone
 * asks them with: its model, its system's version and version number, region and build channel,
 * and whether it has NFC (the payment cards).
 */
public class WearInfo {
    public int wearVersionNumber;
    public String wearModel;
    public String wearVersion;
    public String wearVersionRegion;
    public String wearChannel;
    public boolean wearHasNfcFeature;

    /** Keeps the details of the watch's report (an empty one has none) in CompanionSetting. */
    public static void save(byte[] report) {
        WearInfo info = JsonParser.fromJson(new String(report), WearInfo.class);
        if (info == null) {
            return;
        }
        CompanionSetting.setWearModel(info.wearModel);
        CompanionSetting.setWearVersion(info.wearVersion);
        CompanionSetting.setWearVersionNumber(info.wearVersionNumber);
        CompanionSetting.setWearVersionRegion(info.wearVersionRegion);
        CompanionSetting.setWearChannel(info.wearChannel);
        CompanionSetting.setWearHasNfcFeature(info.wearHasNfcFeature);
    }

    @Override
    public String toString() {
        return "WearInfo{wearVersionNumber=" + wearVersionNumber + ", wearModel=" + wearModel
                + ", wearVersion=" + wearVersion + ", wearVersionRegion=" + wearVersionRegion
                + ", wearChannel=" + wearChannel + ", wearHasNfcFeature=" + wearHasNfcFeature + '}';
    }
}
