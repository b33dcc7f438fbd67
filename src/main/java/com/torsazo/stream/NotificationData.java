/*
 * Captures a posted notification's identity, text, app label and icons as a Parcelable snapshot.
 * The constructors read the Notification and the PackageManager once, turning the app icon and the
 * large icon into bitmaps. writeToParcel and the Parcel constructor must stay field-for-field in
 * the same order, with each icon sent as a length followed by its bytes. writeToCompatParcel
 * writes a different layout that the Parcel constructor does not read.
 */
package com.torsazo.stream;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@TargetApi(19)
public class NotificationData implements Parcelable {
    private static final String COMPAT_TAG = "compat";
    private Notification notification;
    private String packageName;
    private int id;
    private String tag;

    private String key;
    private String group;

    private String applicationName;
    private Context mContext;
    /**
     * Not derived from the notification; it is set only through setVibration or read back from a
     * Parcel.
     */
    private boolean mVibration;
    private boolean isGroupSummary;

    private Bitmap launchBitmap = null;
    private Bitmap bigIconBitmap = null;

    private String title;    //means EXTRA_TITLE.toString
    private String text;    //means EXTRA_TEXT.toString
    private String subText; //means EXTRA_SUB_TEXT.toString
    private int contentIntent; // 1 has pending intent; 0 doesn't have
    /**
     * Byte lengths of the two encoded icons, filled only when reading from a Parcel.
     */
    private int launchIconSize;
    private int bigIconSize;
    private long postTime;

    /**
     * Builds a fixed notice through the private constructor, so it carries no Notification, icons
     * or content intent, and its key and group stay null.
     */
    public static NotificationData getUpdateWearOsNotification(Context mContext) {
        NotificationData data = new NotificationData(mContext);
        data.id = 100;
        data.packageName = "ticwear";
        data.tag = "ticwear";
        data.postTime = System.currentTimeMillis();
        data.title = "请升级 TicWear 系统";
        data.text = "您使用的是新版 TicWear 手机助手，需要更新 TicWear 手表系统才能享受新的通知功能";
        data.applicationName = "TicWear";
        return data;
    }

    private NotificationData(Context c) {
        mContext = c;
    }

    /**
     * The key is read only on API 21 and later. On older releases it stays null, so key-based
     * matching cannot find this entry.
     */
    public NotificationData(Context c, StatusBarNotification sbn) {
        this(c, sbn.getId(), sbn.getPackageName(), sbn.getTag(), sbn.getPostTime(), sbn.getNotification());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            key = sbn.getKey();
        }
    }

    public NotificationData(Context c, int id, String packageName, String tag, Notification notification) {
        this(c, id, packageName, tag, System.currentTimeMillis(), notification);
    }

    /**
     * notification must be non-null, since its extras and contentIntent are read directly.
     */
    public NotificationData(Context c, int id, String packageName, String tag, long postTime, Notification notification) {
        this.notification = notification;
        mContext = c;
        this.packageName = packageName;
        this.id = id;
        this.tag = tag;
        this.postTime = postTime;
        try {
            // A failure while reading the group is swallowed and leaves group null, so
            // construction continues.
            group = getGroup(notification);
        } catch (Exception ignore) {}
        if (notification.extras != null) {
            CharSequence csTitle = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (csTitle != null) {
                title = csTitle.toString();
            }

            if (notification.extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }

            if (notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) != null) {
                subText = notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString();
            }
        }

        // A notification with no title, text or sub text stops here. The content intent flag stays
        // 0, the app name and both icons stay null, and isGroupSummary stays false.
        if (title == null && text == null && subText == null) return;

        if (notification.contentIntent != null) {
            contentIntent = 1;
        } else {
            contentIntent = 0;
        }

        PackageManager pm = mContext.getPackageManager();
        Drawable launchIcon = null;

        // If the package is not installed, the label and launch icon stay null, and
        // drawableToBitmap(null) then returns null. Both lookups share one try block, so a failed
        // label lookup also skips the icon lookup.
        try {
            applicationName =
                    pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
            launchIcon = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        launchBitmap = drawableToBitmap(launchIcon);
        if (notification.largeIcon != null) {
            // Large icons are capped at 320 pixels on the longer side before being kept.
            bigIconBitmap = scaleDownBitmap(notification.largeIcon, 320/*px*/);
        }
        isGroupSummary = NotificationCompat.isGroupSummary(notification);
    }

    /**
     * Returns b itself when both sides are within limit. Otherwise it scales by the smaller of
     * limit/width and limit/height, keeping the aspect ratio: 640x480 with limit 320 gives ratios
     * 0.5 and 0.667, so the result is 320x240.
     */
    public static Bitmap scaleDownBitmap(Bitmap b, int limit) {
        int width = b.getWidth();
        int height = b.getHeight();
        if (width <= limit && height <= limit) return b;
        float wRatio = (float) limit / width;
        float hRatio = (float) limit / height;
        float ratio = Math.min(wRatio, hRatio);
        if (ratio >= 1) return b;
        return Bitmap.createScaledBitmap(b, Math.round(width * ratio), Math.round(height * ratio), true);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any field added or reordered
     * there must change here too.
     */
    public NotificationData(Parcel in) {
        packageName = in.readString();
        id = in.readInt();
        tag = in.readString();
        key = in.readString();
        group = in.readString();
        applicationName = in.readString();
        mVibration = in.readInt() > 0;
        isGroupSummary = in.readInt() > 0;
        title = in.readString();
        text = in.readString();
        subText = in.readString();
        contentIntent = in.readInt();

        launchIconSize = in.readInt();
        // The array is sized from the length written just before it, because readByteArray needs
        // the exact length. An icon written as the one-byte placeholder decodes to null in
        // Bytes2Bimap.
        byte[] launchIconArray = new byte[launchIconSize];
        in.readByteArray(launchIconArray);
        launchBitmap = Bytes2Bimap(launchIconArray);

        bigIconSize = in.readInt();
        byte[] bigIconArray = new byte[bigIconSize];
        in.readByteArray(bigIconArray);
        bigIconBitmap = Bytes2Bimap(bigIconArray);

        postTime = in.readLong();
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getGroup() {
        return group;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setVibration(boolean vibration) {
        mVibration = vibration;
    }

    public boolean getVibration() {
        return mVibration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public int getContentIntent() {
        return contentIntent;
    }

    public Bitmap getLaunchBitmap() {
        return launchBitmap;
    }

    public void setLaunchBitmap(Bitmap launchBitmap) {
        this.launchBitmap = launchBitmap;
    }

    public Bitmap getBigIconBitmap() {
        return bigIconBitmap;
    }

    public void setBigIconBitmap(Bitmap bigIconBitmap) {
        this.bigIconBitmap = bigIconBitmap;
    }

    public boolean isGroupSummary() {
        return isGroupSummary;
    }

    public String getKey() {
        return key;
    }

    public long getPostTime() {
        return postTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(id);
        dest.writeString(tag);
        dest.writeString(key);
        dest.writeString(group);
        dest.writeString(applicationName);
        dest.writeInt(mVibration ? 1 : 0);
        dest.writeInt(isGroupSummary ? 1 : 0);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(subText);
        dest.writeInt(contentIntent);

        // A missing icon is written as a single zero byte with length 1 rather than as length 0,
        // so every length and bytes pair is present.
        byte[] launchIconArray;
        if (launchBitmap != null) {
            launchIconArray = Bitmap2Bytes(launchBitmap);
            dest.writeInt(launchIconArray.length);
            dest.writeByteArray(launchIconArray);
        } else {
            byte[] launchIcon = {0};
            dest.writeInt(launchIcon.length);
            dest.writeByteArray(launchIcon);
        }
        byte[] bigIconArray;
        if (bigIconBitmap != null) {
            bigIconArray = Bitmap2Bytes(bigIconBitmap);
            dest.writeInt(bigIconArray.length);
            dest.writeByteArray(bigIconArray);
        } else {
            byte[] bigIcon = {0};
            dest.writeInt(bigIcon.length);
            dest.writeByteArray(bigIcon);
        }

        dest.writeLong(postTime);
    }

    /**
     * Unlike writeToParcel, this omits the key and postTime and prefixes the tag with "compat", so
     * a null tag becomes "compatnull". It also ends with an empty list. Its layout therefore does
     * not match what the Parcel constructor reads.
     */
    public void writeToCompatParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(id);
        dest.writeString(COMPAT_TAG + tag);
        dest.writeString(group);
        dest.writeString(applicationName);
        dest.writeInt(mVibration ? 1 : 0);
        dest.writeInt(isGroupSummary ? 1 : 0);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(subText);
        dest.writeInt(contentIntent);
        byte[] launchBitmapArray;
        if (launchBitmap != null) {
            launchBitmapArray = Bitmap2Bytes(launchBitmap);
            dest.writeInt(launchBitmapArray.length);
            dest.writeByteArray(launchBitmapArray);
        } else {
            byte[] launchBitmap = {0};
            dest.writeInt(launchBitmap.length);
            dest.writeByteArray(launchBitmap);
        }
        byte[] bigIconArray;
        if (bigIconBitmap != null) {
            bigIconArray = Bitmap2Bytes(bigIconBitmap);
            dest.writeInt(bigIconArray.length);
            dest.writeByteArray(bigIconArray);
        } else {
            byte[] bigIcon = {0};
            dest.writeInt(bigIcon.length);
            dest.writeByteArray(bigIcon);
        }
        dest.writeList(new ArrayList<>());
    }

    /**
     * Parcel readers use this to rebuild instances through the Parcel constructor.
     */
    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel source) {
            return new NotificationData(source);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };

    /**
     * A BitmapDrawable's own bitmap is returned as is. A NinePatchDrawable is drawn onto a new
     * bitmap of its intrinsic size, using ARGB_8888 unless it is opaque, in which case RGB_565.
     * Null and every other drawable type give null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        if (drawable instanceof NinePatchDrawable) {
            Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ?
                    Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    config);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        } else {
            return null;
        }
        return bitmap;
    }

    /**
     * Encodes as PNG, which is lossless, so the quality value 100 has no effect.
     */
    public byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Only an empty array short-circuits to null; any other bytes go to BitmapFactory, which
     * returns null when they are not a decodable image.
     */
    public Bitmap Bytes2Bimap(byte[] b) {
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } else {
            return null;
        }
    }

    /**
     * Prefers the group set through the standard API and otherwise falls back to the
     * "android.support.wearable.groupKey" string in extras. Returns null when neither is present.
     */
    private String getGroup(Notification notification){
        String groupKey = NotificationCompat.getGroup(notification);
        if (groupKey != null) {
            return groupKey;
        }

        Bundle extras = NotificationCompat.getExtras(notification);
        if (extras != null) {
            return extras.getString("android.support.wearable.groupKey");
        }
        return null;
    }
}
