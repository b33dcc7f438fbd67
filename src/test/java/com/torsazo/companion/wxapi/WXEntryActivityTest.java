/*
 * Registers a package named com.tencent.mm so the WeChat SDK finds the app installed, then opens
 * WXEntryActivity twice. The first sheet carries a page URL, title and drawable for a chat share.
 * The second carries a local image path for a moments share. Each time the test reads the intent
 * the sheet started and checks the SDK's extras, with scene 0 for a chat and 1 for the moments.
 */
package com.torsazo.companion.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.torsazo.companion.R;
import com.torsazo.harness.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Share: a page shared to a WeChat chat and an image shared to the moments reach WeChat (through
 * its SDK) with their link, title and image.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void pageAndImageReachWechat() {
        Host host = new Host();
        com.torsazo.companion.WatchTestBase.settleStart(host);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(host.app().getPackageManager()).installPackage(wechat);

        Activity sheet = host.start(new Intent(host.app(), WXEntryActivity.class)
                .putExtra("extra_url", "https://share.example/sport/1").putExtra("extra_title", "My run")
                .putExtra("extra_image_res", R.drawable.ic_launcher));
        sheet.findViewById(R.id.iv_wechat_friend).performClick();
        // performClick is called directly rather than through host.click, so no settle takes the
        // start first, and the activity's shadow still holds the intent sent to WeChat.
        Intent sent = shadowOf(sheet).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals("https://share.example/sport/1", sent.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals("My run", sent.getStringExtra("_wxobject_title"));
        assertEquals(0, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));

        // This sheet carries only an image path, with no URL or title.
        sheet = host.start(new Intent(host.app(), WXEntryActivity.class)
                .putExtra("extra_image_url", "/sdcard/Pictures/Share/run.png"));
        sheet.findViewById(R.id.iv_wechat_timeline).performClick();
        sent = shadowOf(sheet).getNextStartedActivity();
        assertEquals("/sdcard/Pictures/Share/run.png", sent.getStringExtra("_wximageobject_imagePath"));
        assertEquals(1, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
    }
}
