package com.torsazo.companion.ota;

import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

/**
 * The watch's system update requests, which OtaUpdateManager answers: the watch's check
 * (/ota/ota_update_req) gets the latest ROM's latest.json from the OTA server on
 * /ota/ota_update_rep (/ota/ota_update_rep_result while a download runs); its download request
 * (/ota/ota_download_req, the ROM's URL) downloads the ROM, checks its MD5 and hands it over, and
 * its progress and result go back on /ota/ota_download_rep.
 */
public class OtaMessageReceiver implements MessageTargetReceiver {
    static final String MSG_PATH_CHECK = "/ota/ota_update_req";
    static final String MSG_PATH_DOWNLOAD = "/ota/ota_download_req";

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext context) {
        String path = context.getMessageEvent().getPath();
        OtaUpdateManager manager = OtaUpdateManager.getInstance();
        manager.init(context.getContext());
        if (MSG_PATH_CHECK.equals(path)) {
            manager.configure(0, OtaUpdateManager.UPDATE_TYPE.WEAR); // its mode is kept, not read
        } else if (MSG_PATH_DOWNLOAD.equals(path)) {
            manager.downloadRom(new String(context.getMessageEvent().getData()));
        }
    }
}
