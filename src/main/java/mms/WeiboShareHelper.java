/*
 * Shares to the Weibo app with ACTION_SEND intents restricted to its package. Web pages go as
 * plain text, images as a file stream plus text. handleIntent turns a returned intent that carries
 * the Weibo error-code extra into a BaseResponse. It hands that response to the activity when the
 * activity implements Callback.
 */
package mms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.torsazo.companion.share.ChinaShareUtil;

import java.io.File;

import speech.sdk.Logger2;

/**
 * Shares a page or an image with text to Weibo (com.sina.weibo) by intent; Weibo's answer comes
 * back to the activity (the Callback) through handleIntent.
 */
public class WeiboShareHelper {
    private static final String WEIBO = "com.sina.weibo";

    public interface Callback {
        void onResponse(BaseResponse response);
    }

    private final Activity activity;

    public WeiboShareHelper(Activity activity) {
        this.activity = activity;
    }

    public void init(Activity activity, Bundle savedInstanceState) {
        handleIntent(activity.getIntent());
    }

    public void handleIntent(Intent intent) {
        // An intent counts as a Weibo answer only when it has the error-code extra; anything else,
        // or a host without Callback, is ignored.
        if (intent != null && intent.hasExtra("_weibo_resp_errcode") && activity instanceof Callback) {
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra("_weibo_resp_errcode", 0);
            response.errMsg = intent.getStringExtra("_weibo_resp_errstr");
            ((Callback) activity).onResponse(response);
        }
    }

    public void handleResponse(BaseResponse response) {
        Logger2.log("WeiboShareHelper", "share result " + response.errCode + " " + response.errMsg);
    }

    public void shareWebPage(String url, String title, String description, Bitmap thumb)
            throws ChinaShareUtil.ShareException {
        // Only text is sent: title, description and URL joined into one line.
        send(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, join(title, description, url)));
    }

    public void shareImage(String text, String imagePath) throws ChinaShareUtil.ShareException {
        ChinaShareUtil.checkImage(imagePath);
        send(new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath))));
    }

    private void send(Intent intent) {
        // setPackage keeps the system chooser from offering other apps.
        activity.startActivity(intent.setPackage(WEIBO));
    }

    static String join(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                text.append(text.length() > 0 ? " " : "").append(part);
            }
        }
        return text.toString();
    }
}
