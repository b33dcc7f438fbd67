/*
 * Sends a web page or an image to the QQ app through ACTION_SEND intents addressed to its package.
 * Both methods first check the image path with ChinaShareUtil.checkImage. A ShareException from
 * that check stops the share before any activity starts.
 */
package mms;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torsazo.companion.share.ChinaShareUtil;

import java.io.File;

/**
 * Shares a page or an image to QQ (com.tencent.mobileqq) by intent.
 */
public class QqShareHelper {
    private static final String QQ = "com.tencent.mobileqq";
    private final Activity activity;

    public QqShareHelper(Activity activity) {
        this.activity = activity;
    }

    public void shareWebPage(String title, String url, String description, String imagePath)
            throws ChinaShareUtil.ShareException {
        ChinaShareUtil.checkImage(imagePath);
        // The text is the description and the URL joined by a space, with empty parts left out;
        // the image travels as a file URI.
        activity.startActivity(new Intent(Intent.ACTION_SEND).setPackage(QQ).setType("image/*")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, WeiboShareHelper.join(description, url))
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath))));
    }

    public void shareImage(String imagePath) throws ChinaShareUtil.ShareException {
        ChinaShareUtil.checkImage(imagePath);
        activity.startActivity(new Intent(Intent.ACTION_SEND).setPackage(QQ).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath))));
    }
}
