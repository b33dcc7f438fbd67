package com.torsazo.stub.watch;

import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the watch's payment app (on the device, not rebuilt here), working on a
 * StandInWatch:
 * - /ticpay/has_keyguard: answers on the same path whether a keyguard is set (payload 1 or 0);
 *   {@link #setKeyguard} is the user setting one on the watch, which the watch reports the same way;
 * - /ticpay/open_keyguard_setting: opens the keyguard setting (counted in keyguardSettingOpened);
 * - /ticpay/device_info: answers with its TSM parameters, "~@"-separated: the merchant field (the
 *   merchant id between a 6-character head and a 4-character tail), the app key, the debug flag
 *   and the Spd flag;
 * - /ticpay/bank: takes the default card's aid;
 * - /ticpay/account: an empty payload asks for the account its cards are recorded under (the
 *   answer comes on the same path); a payload records it.
 */
public class WatchPay {
    private final StandInWatch watch;
    private final String pkg;
    private final String sig;
    private volatile boolean keyguard;
    public volatile int keyguardSettingOpened;
    public volatile String defaultAid;
    public volatile String account = "";
    public final String merchantId = "0000000001";
    public final String appKey = "standin-app-key";

    public WatchPay(StandInWatch watch, String pkg, String sig, boolean keyguard) {
        this.watch = watch;
        this.pkg = pkg;
        this.sig = sig;
        this.keyguard = keyguard;
        watch.serveMessages("StandInWatch-pay", this::onMessage);
    }

    public void setKeyguard(boolean set) {
        keyguard = set;
        watch.sendMessage("/ticpay/has_keyguard", new byte[]{(byte) (set ? 1 : 0)}, pkg, sig);
    }

    private void onMessage(String path, byte[] data) {
        if ("/ticpay/has_keyguard".equals(path)) {
            watch.sendMessage(path, new byte[]{(byte) (keyguard ? 1 : 0)}, pkg, sig);
        } else if ("/ticpay/open_keyguard_setting".equals(path)) {
            keyguardSettingOpened++;
        } else if ("/ticpay/device_info".equals(path)) {
            String info = "mchnt=" + merchantId + ";end~@" + appKey + "~@false~@false";
            watch.sendMessage(path, info.getBytes(StandardCharsets.UTF_8), pkg, sig);
        } else if ("/ticpay/bank".equals(path)) {
            defaultAid = new String(data, StandardCharsets.UTF_8);
        } else if ("/ticpay/account".equals(path)) {
            if (data.length == 0) {
                watch.sendMessage(path, account.getBytes(StandardCharsets.UTF_8), pkg, sig);
            } else {
                account = new String(data, StandardCharsets.UTF_8);
            }
        }
    }
}
