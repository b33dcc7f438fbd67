/*
 * Presents a bottom-anchored sheet of share targets and sends the content described by the
 * launching intent's extras to WeChat, Weibo or QQ through their helper objects. onCreate creates
 * the helpers and initialises the WeChat and Weibo ones with this activity as callback. It then
 * binds the buttons and stores the extras. Each click runs the matching share method and then logs
 * an analytics event. Results coming back arrive through onNewIntent and the response callbacks,
 * which hand them to the matching helper.
 */
package com.torsazo.companion.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.torsazo.companion.R;
import com.torsazo.companion.share.ChinaShareUtil;
import com.torsazo.log.Properties;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import speech.sdk.OldTracker;

import mms.QqShareHelper;
import mms.ShareFileUtils;
import mms.WechatShareHelper;
import mms.WeiboShareHelper;

public class WXEntryActivity extends Activity implements View.OnClickListener,
    WechatShareHelper.Callback, WeiboShareHelper.Callback {

  private WeiboShareHelper weiboShare;
  private WechatShareHelper wechatShare;
  private QqShareHelper qqShare;

  private String extraText;
  private String extraImageUrl;  // url
  private String extraUrl;
  private String extraTitle;
  private String extraDescription;
  private int extraImageRes;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Anchors the window to the bottom edge at full width, so the layout appears as a sheet over
    // the calling screen.
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.gravity= Gravity.BOTTOM;
    lp.width=WindowManager.LayoutParams.MATCH_PARENT;
    getWindow().setAttributes(lp);

    setContentView(R.layout.activity_sns_share);

    qqShare = new QqShareHelper(this);
    weiboShare = new WeiboShareHelper(this);
    wechatShare = new WechatShareHelper(this);
    weiboShare.init(this, savedInstanceState);
    wechatShare.init(this, savedInstanceState);

    bindViews();
    readIntent();
  }

  private void bindViews() {
    ImageButton weiboIv = (ImageButton) findViewById(R.id.iv_sina_weibo);
    ImageButton qqIv = (ImageButton) findViewById(R.id.iv_tencent_qq);
    ImageButton wechatIv = (ImageButton) findViewById(R.id.iv_wechat_friend);
    ImageButton timelineIv = (ImageButton) findViewById(R.id.iv_wechat_timeline);
    Button cancel = (Button) findViewById(R.id.btn_cancel);

    weiboIv.setOnClickListener(this);
    qqIv.setOnClickListener(this);
    wechatIv.setOnClickListener(this);
    timelineIv.setOnClickListener(this);
    cancel.setOnClickListener(this);
  }

  /**
   * Missing extras leave the strings null, which the TextUtils.isEmpty checks treat as empty; a
   * missing image resource id becomes -1.
   */
  private void readIntent() {
    Intent intent = getIntent();
    if (intent != null) {
      extraText = intent.getStringExtra("extra_text");
      extraImageUrl = intent.getStringExtra("extra_image_url");
      extraUrl = intent.getStringExtra("extra_url");
      extraTitle = intent.getStringExtra("extra_title");
      extraDescription = intent.getStringExtra("extra_description");
      extraImageRes = intent.getIntExtra("extra_image_res", -1);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent current before the helpers parse the new intent.
    setIntent(intent);
    weiboShare.handleIntent(intent);
    wechatShare.handleIntent(intent);
  }

  @Override
  public void onReq(BaseReq baseReq) {

  }

  @Override
  public void onResp(BaseResp baseResp) {
    wechatShare.handleResponse(baseResp);
  }

  @Override
  public void onResponse(BaseResponse baseResponse) {
    weiboShare.handleResponse(baseResponse);
  }

  @Override
  public void onClick(View v) {
    // shareType stays null only for cancel, which selects the plain click event without
    // attributes.
    String shareType = null;
    String eventForShowOrCancel = "share_send";
    switch (v.getId()) {
      case R.id.iv_wechat_friend:
        shareType = "wechat_friend";
        shareToWechat(false);
        break;
      case R.id.iv_wechat_timeline:
        shareType = "wechat_timeline";
        shareToWechat(true);
        break;
      case R.id.iv_sina_weibo:
        shareType = "weibo";
        shareToWeibo();
        break;
      case R.id.iv_tencent_qq:
        shareType = "qq";
        shareToQq();
        break;
      case R.id.btn_cancel:
        eventForShowOrCancel = "share_cancel";
        finish();
        break;
    }

    // Tracking runs after the share methods, which may already have called finish(); finish does
    // not stop this method, so the event is still recorded.
    if (null != shareType) {
      Properties analyticsEventAttr = new Properties();
      analyticsEventAttr.put("share_type", shareType);
      OldTracker.getInstance().trackClickWithProperties(eventForShowOrCancel, analyticsEventAttr);
    } else {
      OldTracker.getInstance().trackClick(eventForShowOrCancel);
    }
  }

  /**
   * Content is chosen in a fixed order: a web page when extraUrl is set, otherwise the remote
   * image URL, otherwise the locally saved share image, otherwise a toast. Only this target first
   * checks that the app is installed. The activity finishes on every path, including a
   * ShareException.
   */
  private void shareToWechat(boolean isTimeline) {
    try {
      if (wechatShare.isWechatInstalled()) {
        if (!TextUtils.isEmpty(extraUrl)) {
          // The page thumbnail is decoded from extraImageRes.
          Bitmap bitmap = BitmapFactory.decodeResource(getResources(), extraImageRes);
          wechatShare.shareWebPage(extraUrl, extraTitle, extraDescription, bitmap, isTimeline);
        } else if (!TextUtils.isEmpty(extraImageUrl)) {
          wechatShare.shareImage(extraImageUrl, isTimeline);
        } else {
          File image = ShareFileUtils.getShareImageFile(this);
          if (image.exists()) {
            wechatShare.shareImage(image.getAbsolutePath(), isTimeline);
          } else {
            Toast.makeText(getApplicationContext(), R.string.tip_empty_image,
                Toast.LENGTH_SHORT).show();
          }
        }
      } else {
        Toast.makeText(getApplicationContext(), R.string.error_wx_not_install,
            Toast.LENGTH_SHORT).show();
      }
    } catch (ChinaShareUtil.ShareException e) {
      Toast.makeText(getApplicationContext(), R.string.tip_empty_image,
          Toast.LENGTH_SHORT).show();
    }
    finish();
  }

  /**
   * Uses the same content order as shareToWechat, but also passes extraText along with images.
   */
  private void shareToWeibo() {
    try {
      if (!TextUtils.isEmpty(extraUrl)) {
        weiboShare.shareWebPage(extraUrl, extraTitle, extraDescription,
            BitmapFactory.decodeResource(getResources(), extraImageRes));
      } else if (!TextUtils.isEmpty(extraImageUrl)) {
        weiboShare.shareImage(extraText, extraImageUrl);
      } else {
        File image = ShareFileUtils.getShareImageFile(this);
        if (image.exists()) {
          weiboShare.shareImage(extraText, image.getAbsolutePath());
        } else {
          Toast.makeText(getApplicationContext(), R.string.tip_empty_image,
              Toast.LENGTH_SHORT).show();
        }
      }
    } catch (ChinaShareUtil.ShareException e) {
      Toast.makeText(getApplicationContext(), R.string.tip_empty_image,
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * qqShare.shareWebPage takes an image path rather than a bitmap, so for a web page the drawable
   * resource is first written as a quality-100 JPEG into the shared image file.
   */
  private void shareToQq() {
    try {
      if (!TextUtils.isEmpty(extraUrl)) {
        File image = ShareFileUtils.getShareImageFile(this);
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), extraImageRes);

        // An IOException while writing is swallowed, so the QQ web-page share simply does not
        // happen and no toast is shown.
        try {
          if (imageBitmap != null) {
            FileOutputStream fos = new FileOutputStream(image);
            try {
              imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
              fos.close();
            }
          }
          // The share goes ahead only when the file holds data. If the resource did not decode,
          // nothing is written, and a share image saved earlier is sent if it is not empty.
          if (image.exists() && image.length() > 0) {
            qqShare.shareWebPage(extraTitle, extraUrl, extraDescription,
                image.getAbsolutePath());
          }
        } catch (IOException e) {
          //ignore
        }
      } else if (!TextUtils.isEmpty(extraImageUrl)) {
        qqShare.shareImage(extraImageUrl);
      } else {
        File image = ShareFileUtils.getShareImageFile(this);
        if (image.exists()) {
          qqShare.shareImage(image.getAbsolutePath());
        } else {
          Toast.makeText(getApplicationContext(), R.string.tip_empty_image,
              Toast.LENGTH_SHORT).show();
        }
      }
    } catch (ChinaShareUtil.ShareException e) {
      Toast.makeText(getApplicationContext(), R.string.tip_empty_image,
          Toast.LENGTH_SHORT).show();
    }
    finish();
  }
}
