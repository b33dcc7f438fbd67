/*
 * Turns bitmaps into PNG assets for data items, and reads assets back as bitmaps or files. The
 * bitmap-to-asset path ends in createAssetFromBitmap. The two read methods share openAsset, which
 * uses an asset's inline bytes when present and otherwise asks the data api for a stream and waits
 * for it.
 */
package com.torsazo.wear.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.Asset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import speech.sdk.IoUtils;
import speech.sdk.TorsazoDataApi;
import speech.sdk.WearableApi;

/**
 * Assets of data items: bitmaps to assets for the watch, and assets read back through the data
 * api. The reads block, so they run off the main thread.
 */
public class AssetUtil {
    private static final String TAG = "AssetUtil";

    public static Asset createAssetFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        return Asset.createFromBytes(os.toByteArray());
    }

    /**
     * Decoding options at the watch's density (hdpi).
     */
    public static BitmapFactory.Options getBitmapOptionsForWearable() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Resources are scaled from their density folder to hdpi: a 96-pixel image from an xxhdpi
        // folder decodes at 48 pixels.
        opts.inScaled = true;
        opts.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
        return opts;
    }

    public static Asset loadBitmapAssetFromResourcesForWearable(Context context, String packageName, int resId) {
        return loadBitmapAssetFromResources(context, packageName, resId, getBitmapOptionsForWearable());
    }

    /**
     * Null when the package or the resource can't be had.
     */
    public static Asset loadBitmapAssetFromResources(Context context, String packageName, int resId,
                                                     BitmapFactory.Options opts) {
        try {
            // Reads another app's resources. A missing package throws and is caught below, as is
            // any decoding failure, and the result is null.
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            Bitmap bitmap = BitmapFactory.decodeResource(res, resId, opts);
            // decodeResource gives null for data it cannot decode, which also ends in null.
            return bitmap == null ? null : createAssetFromBitmap(bitmap);
        } catch (Exception e) {
            Log.w(TAG, "no bitmap " + resId + " in " + packageName, e);
            return null;
        }
    }

    private static InputStream openAsset(TorsazoApiClient apiClient, Asset asset) {
        if (asset == null) {
            return null;
        }
        // Inline bytes need no round trip to the data layer.
        if (asset.getData() != null) {
            return new ByteArrayInputStream(asset.getData());
        }
        // Blocks in await until the data layer answers; a null result or a failed status gives
        // null.
        TorsazoDataApi.FdResult result = WearableApi.NODE_API.getFdForAsset(apiClient, asset).await();
        if (result == null || !result.getStatus().isSuccess()) {
            Log.w(TAG, "asset not found: " + asset);
            return null;
        }
        return result.getInputStream();
    }

    public static Bitmap loadBitmapFromAsset(TorsazoApiClient apiClient, Asset asset) {
        InputStream in = openAsset(apiClient, asset);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            // The stream is closed whether decoding returns or throws.
            IoUtils.closeQuietly(in);
        }
    }

    public static boolean saveAssetToFile(TorsazoApiClient apiClient, Asset asset, File file) {
        InputStream in = openAsset(apiClient, asset);
        if (in == null) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read reports the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "save asset failed: " + file, e);
            return false;
        } finally {
            // Both streams are closed on success and on failure; out is still null if the file
            // could not be opened.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }
}
