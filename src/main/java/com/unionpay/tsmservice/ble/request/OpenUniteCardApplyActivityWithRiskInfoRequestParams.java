/*
 * Holds the parameters for one request as a Parcelable so they can cross process boundaries: an
 * ApplyActivityStyle, several strings, and an int capture method, on top of the two strings kept
 * by RequestParams. writeToParcel writes the base fields through super and then its own fields.
 * The Parcel constructor reads them back in that same order. Any field added to one side must be
 * added at the same position on the other.
 */
package com.unionpay.tsmservice.ble.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.unionpay.tsmservice.ble.data.ApplyActivityStyle;

public class OpenUniteCardApplyActivityWithRiskInfoRequestParams extends RequestParams {
    /**
     * Rebuilds this subclass through its own Parcel constructor; the inherited
     * RequestParams.CREATOR would yield only a base RequestParams and drop every field below.
     */
    public static final Creator<OpenUniteCardApplyActivityWithRiskInfoRequestParams> CREATOR =
            new Creator<OpenUniteCardApplyActivityWithRiskInfoRequestParams>() {
                public OpenUniteCardApplyActivityWithRiskInfoRequestParams createFromParcel(Parcel source) {
                    return new OpenUniteCardApplyActivityWithRiskInfoRequestParams(source);
                }

                public OpenUniteCardApplyActivityWithRiskInfoRequestParams[] newArray(int size) {
                    return new OpenUniteCardApplyActivityWithRiskInfoRequestParams[size];
                }
            };
    private ApplyActivityStyle mApplyActivityStyle; //认证界面样式
    private String mSpan;
    private String mTCUrl; //银联开户条款地址
    private String mBankName; //银行介质提供方
    private String mCardType; //银行卡介质类型
    /**
     * Starts at 4 on the no-argument constructor; an unparcelled instance takes whatever int was
     * written instead.
     */
    private int mCaptureMethod = 4; //认证方式
    /**
     * These two start as empty strings rather than null, but a caller may still set null, and
     * writeString/readString carry null through.
     */
    private String mChntUsrId = ""; //用户-应用id
    private String mFullDeviceNumber = ""; //明文设备号

    public OpenUniteCardApplyActivityWithRiskInfoRequestParams() {
    }

    /**
     * Reads strictly in write order: base fields, span, terms URL, bank name, card type, style,
     * capture method, user id, device number; a shifted read would put each later value into the
     * wrong field.
     */
    public OpenUniteCardApplyActivityWithRiskInfoRequestParams(Parcel in) {
        super(in);
        mSpan = in.readString();
        mTCUrl = in.readString();
        mBankName = in.readString();
        mCardType = in.readString();
        // Passing ApplyActivityStyle's class loader lets the nested Parcelable's class be
        // resolved; a null written by writeParcelable comes back as null.
        mApplyActivityStyle = in.readParcelable(ApplyActivityStyle.class.getClassLoader());
        mCaptureMethod = in.readInt();
        mChntUsrId = in.readString();
        mFullDeviceNumber = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first because the Parcel constructor calls super(in) before reading
        // anything else.
        super.writeToParcel(dest, flags);
        dest.writeString(mSpan);
        dest.writeString(mTCUrl);
        dest.writeString(mBankName);
        dest.writeString(mCardType);
        // Flags are forwarded so the nested style object sees the same write context as this one.
        dest.writeParcelable(mApplyActivityStyle, flags);
        dest.writeInt(mCaptureMethod);
        dest.writeString(mChntUsrId);
        dest.writeString(mFullDeviceNumber);
    }

    public ApplyActivityStyle getmApplyActivityStyle() {
        return mApplyActivityStyle;
    }

    public void setmApplyActivityStyle(ApplyActivityStyle mApplyActivityStyle) {
        this.mApplyActivityStyle = mApplyActivityStyle;
    }

    public String getSpan() {
        return mSpan;
    }

    public void setSpan(String span) {
        this.mSpan = span;
    }

    public String getTCUrl() {
        return mTCUrl;
    }

    public void setTCUrl(String TCUrl) {
        this.mTCUrl = TCUrl;
    }

    public String getBankName() {
        return mBankName;
    }

    public void setBankName(String bankName) {
        this.mBankName = bankName;
    }

    public String getCardType() {
        return mCardType;
    }

    public void setCardType(String cardType) {
        this.mCardType = cardType;
    }

    public int getCaptureMethod() {
        return mCaptureMethod;
    }

    public void setCaptureMethod(int captureMethod) {
        this.mCaptureMethod = captureMethod;
    }

    public String getChntUsrId() {
        return mChntUsrId;
    }

    public void setChntUsrId(String chntUsrId) {
        this.mChntUsrId = chntUsrId;
    }

    public String getFullDeviceNumber() {
        return mFullDeviceNumber;
    }

    public void setFullDeviceNumber(String fullDeviceNumber) {
        this.mFullDeviceNumber = fullDeviceNumber;
    }
}
