package com.torsazo.wear.info;

import com.torsazo.companion.setting.CompanionSetting;

import java.util.List;

import speech.sdk.JsonParser;

/**
 * The watch's details as it reports them on "/companion/sync_wear_info" (JSON), the path the phone
 * asks them with: its device id, its model, its system's version and version number, region and
 * build channel, whether it has NFC (the payment cards), and its health capabilities (the
 * capability names that the health store indexes: sleep_application, heart_tracking...).
 */
public class WearInfo {
    public String wearDeviceId;
    public int wearVersionNumber;
    public String wearModel;
    public String wearVersion;
    public String wearVersionRegion;
    public String wearChannel;
    public boolean wearHasNfcFeature;
    public List<String> wearCapabilities;

    /** Keeps the details of the watch's report (an empty one has none) in CompanionSetting. */
    public static void save(byte[] report) {
        WearInfo info = JsonParser.fromJson(new String(report), WearInfo.class);
        if (info == null) {
            return;
        }
        CompanionSetting.setWearDeviceId(info.wearDeviceId);
        CompanionSetting.setWearModel(info.wearModel);
        CompanionSetting.setWearVersion(info.wearVersion);
        CompanionSetting.setWearVersionNumber(info.wearVersionNumber);
        CompanionSetting.setWearVersionRegion(info.wearVersionRegion);
        CompanionSetting.setWearChannel(info.wearChannel);
        CompanionSetting.setWearHasNfcFeature(info.wearHasNfcFeature);
        CompanionSetting.setWearCapabilities(info.wearCapabilities);
    }

    @Override
    public String toString() {
        return "WearInfo{wearDeviceId=" + wearDeviceId + ", wearVersionNumber=" + wearVersionNumber
                + ", wearModel=" + wearModel
                + ", wearVersion=" + wearVersion + ", wearVersionRegion=" + wearVersionRegion
                + ", wearChannel=" + wearChannel + ", wearHasNfcFeature=" + wearHasNfcFeature
                + ", wearCapabilities=" + wearCapabilities + '}';
    }
}
