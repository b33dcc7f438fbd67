/*
 * Handles watch face messages that arrive through MessageDispatcher. receiveMessage branches on
 * the message path, decodes the payload bytes to text with readMessageText, and writes the parsed
 * values into the WatchFacesDataSetting singleton. Most branches then announce the change with a
 * broadcast that stays inside the app; the third-party package branch uses a global broadcast
 * instead. The depth customisation branch asks the WatchFaceStyle registered for the face which
 * features it supports and stores only those values. Errors inside each try block are caught and
 * logged, so one bad message does not stop later ones from being handled.
 */
package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.R;
import com.torsazo.companion.WatchFacesDataSetting;
import com.torsazo.companion.bean.WatchFaceDepthDiyData;
import com.torsazo.companion.bean.WatchFaceMessage;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

public class WatchFaceMessageReceiver implements MessageTargetReceiver {


    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        String path = messageContext.getMessageEvent().getPath();

        Context context = messageContext.getContext();

        // Paths are compared exactly, and a message whose path matches none of the branches is
        // ignored.
        if (path.equals("/watchface/send_current_watch")) {
            String dataInfo = readMessageText(messageContext);
            try {
                WatchFaceMessage message = JsonParser.parse(dataInfo, WatchFaceMessage.class);
                // A null name leaves the stored setting unchanged and sends no broadcast.
                if (message.getMessage() != null) {
                    WatchFacesDataSetting.getInstance(context).setCurrentWFName(message.getMessage());
                    Intent intent1 = new Intent("action_current_watchface");
                    intent1.putExtra("current_watchface_key", message.getMessage());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (path.equals("/watchface/digital_diy_rep")) {
            String dataInfo = readMessageText(messageContext);
            try {
                WatchFaceMessage message = JsonParser.parse(dataInfo, WatchFaceMessage.class);
                // As long as parsing succeeded, the update-ok broadcast is sent even when the
                // message carried no index.
                if (message.getDiyBackgroundIndex() != null) {
                    WatchFacesDataSetting.getInstance(context).setDigitalWFIndex(message.getDiyBackgroundIndex());
                }
                Intent intent1 = new Intent("action_digital_update_ok");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (path.equals("/watchface/send_add_watch_package")) {
            String dataInfo = readMessageText(messageContext);
            try {
                WatchFaceMessage message = JsonParser.parse(dataInfo, WatchFaceMessage.class);
                // The stored value is read before it is overwritten below, because it decides what
                // the broadcast carries. With nothing stored, the whole message is sent; otherwise
                // only its last ':'-separated entry is sent. For example, with something already
                // stored and the message 'a/x:b/y', the extra is 'b/y' while 'a/x:b/y' is stored.
                if (!TextUtils.isEmpty(message.getMessage())) {
                    String preDataInfo = message.getMessage();
                    if (!TextUtils.isEmpty(WatchFacesDataSetting.getInstance(context).getThirdFacesInfo())) {
                        String[] infoArr = message.getMessage().split(":");
                        preDataInfo = infoArr[infoArr.length - 1];
                    }
                    WatchFacesDataSetting.getInstance(context).setThirdFacesInfo(message.getMessage());
                    Intent intent = new Intent();
                    intent.setAction("com.torsazo.thirdwatchface.changed");
                    intent.putExtra("third_watchface_info", preDataInfo);
                    // This uses Context.sendBroadcast, so unlike the local broadcasts in the other
                    // branches, it can reach receivers outside this app.
                    context.sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (path.equals("/watchface/send_remove_watch_package")) {
            String dataInfo = readMessageText(messageContext);
            try {
                WatchFaceMessage message = JsonParser.parse(dataInfo, WatchFaceMessage.class);
                String faceInfos = WatchFacesDataSetting.getInstance(context).getThirdFacesInfo();
                if (!TextUtils.isEmpty(faceInfos)) {
                    // The stored value is a ':'-separated list of 'package/rest' entries. If it
                    // splits into exactly two parts on '/', it is a single entry and is cleared
                    // when its package matches. Otherwise the list is rebuilt without the matching
                    // entries. For example, stored 'p1/a:p2/b' with package name 'package:p1'
                    // splits into three parts on '/', so the loop runs and keeps 'p2/b'.
                    String[] rawInfo = faceInfos.split("/");
                    if (rawInfo.length == 2 && ("package:" + rawInfo[0]).equals(message.getPackageName())) {
                        WatchFacesDataSetting.getInstance(context).setThirdFacesInfo("");
                    } else {
                        String[] infoArr = faceInfos.split(":");
                        StringBuilder data = new StringBuilder();
                        for (int i = 0; i < infoArr.length; i++) {
                            String[] info = infoArr[i].split("/");
                            // The incoming package name carries a 'package:' prefix, so the same
                            // prefix is added to each stored package before comparing.
                            if (!message.getPackageName().equals("package:" + info[0])) {
                                data.append(infoArr[i]);
                                if (i != infoArr.length - 1) {
                                    data.append(":");
                                }
                            }
                        }
                        WatchFacesDataSetting.getInstance(context).setThirdFacesInfo(data.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("/watchface/depth_diy_data_for_wearwatchface".equals(path)) {
            try {
                WatchFaceDepthDiyData wfddd;
                String msgBody = readMessageText(messageContext);
                // This branch parses with fastjson instead of JsonParser and reads the fields of
                // WatchFaceDepthDiyData directly.
                wfddd = JSON.parseObject(msgBody, WatchFaceDepthDiyData.class);

                String faceName = wfddd.faceName;
                Log.i(WatchfaceRegistry.defaultKey, "wfddd faceName:" + faceName);
                // The face's registered style decides which of the following values are stored.
                // The day-date switch and both kedu colors are saved in every case.
                WatchFaceStyle style = WatchfaceRegistry.getWatchface(faceName);
                WatchFacesDataSetting.getInstance(context).setDepthDiyFaceShowDayDate(faceName, wfddd.showDayDate);

                if (style.getDefaultPicEnabled()) {
                    int defaultPicIndex = wfddd.defaultPicIndex;
                    WatchFacesDataSetting.getInstance(context).setDepthDiyFaceDefaultPicIndex(faceName, defaultPicIndex);
                }

                int kedu1Color = wfddd.kedu1Color;
                int kedu2Color = wfddd.kedu2Color;
                Log.i(WatchfaceRegistry.defaultKey, "saveData kedu1Color:" + kedu1Color + " kedu2Color:" + kedu2Color);
                WatchFacesDataSetting.getInstance(context).setDepthDiyFaceKedu1Color(faceName, kedu1Color);
                WatchFacesDataSetting.getInstance(context).setDepthDiyFaceKedu2Color(faceName, kedu2Color);

                if (style.getKeduStyleEnabled()) {
                    int keduStyle = wfddd.keduStyle;
                    WatchFacesDataSetting.getInstance(context).setDepthDiyFaceKeduStyle(faceName, keduStyle);
                }

                if (style.getPointerColorEnabled()) {
                    int pointerColorIndex = wfddd.pointerColorIndex;
                    WatchFacesDataSetting.getInstance(context).setDepthDiyFacePointerColorIndex(faceName, pointerColorIndex);
                }

                if (style.getPointerStyleEnabled()) {
                    int pointerStyleIndex = wfddd.pointerStyleIndex;
                    WatchFacesDataSetting.getInstance(context).setDepthDiyFacePointerStyle(faceName, pointerStyleIndex);
                }

                if (style.getDialBgEnabled()) {
                    String dialName = wfddd.dialName;
                    if (!TextUtils.isEmpty(dialName)) {
                        // Only the file name is kept. If dialName has no '/', lastIndexOf returns
                        // -1 and the whole string is used.
                        String fileName = dialName.substring(dialName.lastIndexOf("/") + 1);
                        String bg1Name = WatchFacesDataSetting.getInstance(context).getDepthDiyFaceBg1(faceName);
                        String bg2Name = WatchFacesDataSetting.getInstance(context).getDepthDiyFaceBg2(faceName);
                        // Keeps up to three recent background names, with the newest in bg1. A new
                        // name goes to the front and the others shift down one slot, and the old
                        // bg3 is dropped. A name already in bg1, or in a non-empty bg2, leaves the
                        // list unchanged. For example, with bg1 'a.png', bg2 'b.png' and fileName
                        // 'c.png', the slots become c, a, b.
                        if (TextUtils.isEmpty(bg1Name)) {
                            WatchFacesDataSetting.getInstance(context).setDepthDiyFaceBg1(faceName, fileName);
                        } else if (!bg1Name.equals(fileName)) {
                            if (TextUtils.isEmpty(bg2Name)) {
                                WatchFacesDataSetting.getInstance(context).setDepthDiyFaceBg1(faceName, fileName);
                                WatchFacesDataSetting.getInstance(context).setDepthDiyFaceBg2(faceName, bg1Name);
                            } else if (!bg2Name.equals(fileName)) {
                                WatchFacesDataSetting.getInstance(context).setDepthDiyFaceBg1(faceName, fileName);
                                WatchFacesDataSetting.getInstance(context).setDepthDiyFaceBg2(faceName, bg1Name);
                                WatchFacesDataSetting.getInstance(context).setDepthDiyFaceBg3(faceName, bg2Name);
                            }
                        }

                        // The picture file is written only if no file of that name exists yet, and
                        // it is then chosen as the face background. The default picture index is
                        // set to -1, the value the else branch below treats as no built-in
                        // picture.
                        byte[] picData = wfddd.dialDrawable;
                        WatchFaceUtils.saveWatchFacePic(messageContext.getContext(), fileName, picData);
                        WatchFacesDataSetting.getInstance(context).setDepthDiyWatchFaceBg(faceName, fileName);
                        WatchFacesDataSetting.getInstance(context).setDepthDiyFaceDefaultPicIndex(faceName, -1);
                    } else {
                        // With no dial picture, a default picture index other than -1 clears the
                        // custom background name and selects that built-in picture, provided the
                        // style lists at least one main background.
                        int defaultPicIndex = wfddd.defaultPicIndex;
                        if (defaultPicIndex != -1 && style.getMainBackgrounds().length > 0) {
                            WatchFacesDataSetting.getInstance(context).setDepthDiyWatchFaceBg(faceName, "");
                            WatchFacesDataSetting.getInstance(context).setDepthDiyFaceDefaultPicIndex(faceName, defaultPicIndex);
                        }
                    }
                }

                if (style.getSecondColorEnabled()) {
                    int secondColor = wfddd.secondColor;
                    WatchFacesDataSetting.getInstance(context).setDepthDiyFaceSecondColor(faceName, secondColor);
                }

                if (style.getDateEnabled()) {
                    // nothing is stored for the date setting
                }

                if (style.getTickEnabled()) {
                    // nothing is stored for the tick setting
                }

                Intent intent1 = new Intent("action_depth_diy_update_ok");
                // Limits the intent to this app's own package.
                intent1.setPackage(context.getPackageName());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
            } catch (Exception ex) {
                DebugLogger.error("WatchFaceDataReceiver", "watchface style change success , save data failed", ex);
            }
        } else if ("/watchface/timezone_cofiguration".equals(path)) {
            String json = readMessageText(messageContext);
            // readMessageText returns null when decoding fails, and TextUtils.isEmpty treats null
            // as empty, so an empty or failed payload is neither stored nor reported. The JSON
            // text is stored as received, without being parsed.
            if (!TextUtils.isEmpty(json)) {
                com.torsazo.companion.WatchFacesDataSetting.getInstance(context).setMultipletimeZoneData(json);
                Toast.makeText(context, R.string.update_success, Toast.LENGTH_SHORT).show();
            }
        } else if ("/watchface/timezone2_cofiguration".equals(path)) {
            String json = readMessageText(messageContext);
            if (!TextUtils.isEmpty(json)) {
                com.torsazo.companion.WatchFacesDataSetting.getInstance(context).setMultipleTimeZone2Data(json);
                Toast.makeText(context, R.string.update_success, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decodes the payload bytes as UTF-8. If anything throws, including the String constructor on
     * a null data array, the method returns null.
     */
    private String readMessageText(MessageDispatcher.MessageContext messageContext) {

        String dataText = null;

        byte[] datarData = messageContext.getMessageEvent().getData();

        try {
            dataText = new String(datarData, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return dataText;
    }
}
