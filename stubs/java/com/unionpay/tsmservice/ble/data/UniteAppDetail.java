package com.unionpay.tsmservice.ble.data;

/**
 * STAND-IN for the UnionPay TSM BLE SDK: one bank card app on the watch's secure element. The
 * stand-in issues no companion apk, so the apk fields are empty.
 */
public class UniteAppDetail extends TsmParcel {
    private final String appId;
    private final String appName;
    private final String providerName;
    private final String cardType;
    private final String mPanId;
    private final String mPan;
    private final String sPan;
    private final String callCenterNumber;
    private AppStatus status;

    public UniteAppDetail(String appId, String appName, String providerName, String cardType,
            String mPanId, String mPan, String sPan, String callCenterNumber, String status) {
        this.appId = appId;
        this.appName = appName;
        this.providerName = providerName;
        this.cardType = cardType;
        this.mPanId = mPanId;
        this.mPan = mPan;
        this.sPan = sPan;
        this.callCenterNumber = callCenterNumber;
        this.status = new AppStatus(status);
    }

    public void setStatus(String status) {
        this.status = new AppStatus(status);
    }

    public String getAppID() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppProviderName() {
        return providerName;
    }

    public String getCardType() {
        return cardType;
    }

    public String getMPanId() {
        return mPanId;
    }

    public String getMPan() {
        return mPan;
    }

    public String getSPan() {
        return sPan;
    }

    public String getCallCenterNumber() {
        return callCenterNumber;
    }

    public AppStatus getStatus() {
        return status;
    }

    public String getAppIcon() {
        return null;
    }

    public String getApkIcon() {
        return null;
    }

    public String getApkDownloadUrl() {
        return null;
    }

    public String getApkName() {
        return null;
    }

    public String getApkPackageName() {
        return null;
    }

    public String getApkSign() {
        return null;
    }

    public String getEmail() {
        return null;
    }

    public String getWebsite() {
        return null;
    }
}
