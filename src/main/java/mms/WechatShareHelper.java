/*
 * Shares web pages and images to WeChat through its SDK, either to a chat or to the moments
 * timeline. The constructor creates the API object with the app id from resources. init registers
 * that id and passes on the launching intent. handleIntent lets WeChat deliver its requests and
 * responses to the activity, but only when the activity implements Callback.
 */
package mms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.torsazo.companion.R;
import com.torsazo.companion.share.ChinaShareUtil;

import speech.sdk.Logger2;

/**
 * Shares to a WeChat chat or to the moments through the WeChat SDK; WeChat's answer comes back to
 * the activity (the Callback) through handleIntent.
 */
public class WechatShareHelper {
    /** The activity that WeChat answers: its requests and responses. */
    public interface Callback extends IWXAPIEventHandler {
    }

    private final Activity activity;
    private final IWXAPI api;

    public WechatShareHelper(Activity activity) {
        this.activity = activity;
        api = WXAPIFactory.createWXAPI(activity, activity.getString(R.string.wechat_app_id), true);
    }

    public void init(Activity activity, Bundle savedInstanceState) {
        // Runs the launching intent through handleIntent, so an answer that started the activity
        // still reaches it.
        api.registerApp(activity.getString(R.string.wechat_app_id));
        handleIntent(activity.getIntent());
    }

    public void handleIntent(Intent intent) {
        // Activities that do not implement Callback get no delivery, and the intent is ignored.
        if (activity instanceof Callback) {
            api.handleIntent(intent, (Callback) activity);
        }
    }

    public void handleResponse(BaseResp resp) {
        // Only logs the result code and message; nothing else reacts to the outcome here.
        Logger2.log("WechatShareHelper", "share result " + resp.errCode + " " + resp.errStr);
    }

    public boolean isWechatInstalled() {
        return api.isWXAppInstalled();
    }

    public void shareWebPage(String url, String title, String description, Bitmap thumb,
            boolean timeline) throws ChinaShareUtil.ShareException {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(page);
        message.title = title;
        message.description = description;
        // Converting the thumbnail may throw ShareException, which happens before anything is
        // sent.
        message.thumbData = ChinaShareUtil.thumbData(thumb);
        send(message, timeline);
    }

    public void shareImage(String imagePath, boolean timeline) throws ChinaShareUtil.ShareException {
        ChinaShareUtil.checkImage(imagePath);
        WXImageObject image = new WXImageObject();
        image.imagePath = imagePath;
        send(new WXMediaMessage(image), timeline);
    }

    private void send(WXMediaMessage message, boolean timeline) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time serves as the request's transaction id, which WeChat echoes back in its
        // response.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        // true sends to the moments timeline, false to a chat.
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
