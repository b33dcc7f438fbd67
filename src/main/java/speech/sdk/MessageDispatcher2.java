/*
 * Carries app messages between the transport and apps on this device. For an incoming record with
 * a page, the message goes to the listener registered in MmsHost.messageListeners for its path, or
 * is queued as a MESSAGE_RECEIVED event for every app WearableService matches. Outgoing messages
 * are wrapped in a page stamped with the local node id, the app's package and signature, and a
 * running index, and are handed to MultiQueueWriter. init must run before getInstance or
 * sendMessage, since the instance and the service are static and release clears both.
 */
package speech.sdk;

import android.content.Intent;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.transport.MultiQueueWriter;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.wear.util.WearPathUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageDispatcher2 implements PacketListener {
    private static MessageDispatcher2 instance;
    private static WearableService service;
    private AtomicInteger counter = new AtomicInteger();

    public static void init(WearableService wearableService) {
        instance = new MessageDispatcher2();
        service = wearableService;
    }

    public static void release() {
        instance = null;
        service = null;
    }

    @Override
    public void onPacket(MmsProto.Record record) {
        if (record.page != null) {
            MmsProto.Page page = record.page;
            MessageEventHolder messageEventHolder = new MessageEventHolder(page.getIndex(),
                    page.getName(), page.getPath(), page.getHash());
            String path = page.getPath();
            AppKey of = AppKey.of(page.getSummary(), page.getBody());
            // The registered in-process listener is used only when the sender's package is a
            // system package and a listener exists for the path; in every other case the event
            // goes to the matching apps.
            if (!AppWhitelist.isSystemPackage(page.getSummary())
                    || !MmsHost.messageListeners.containsKey(page.getPath())) {
                for (AppKey appKey : WearableService.getMatchingApps(service, path, of,
                        "com.torsazo.android.wearable.MESSAGE_RECEIVED")) {
                    service.queueEventAndNotify(service, appKey, new MessageReceivedEvent(
                            messageEventHolder, new Intent("com.torsazo.android.wearable.MESSAGE_RECEIVED",
                                    WearPathUtils.wearUri("", path)).setPackage(appKey.packageName)));
                }
            } else {
                MmsHost.messageListeners.get(page.getPath()).onMessageReceived(messageEventHolder);
            }
        }
    }

    public int sendMessage(AppKey appKey, String requestId, String path, byte[] data) {
        MultiQueueWriter instance;
        int i = 1;
        // After Integer.MAX_VALUE the counter wraps to negative values, which are clamped to 0, so
        // a returned index is never negative and -1 can only mean the send failed.
        int addAndGet = this.counter.addAndGet(1);
        if (addAndGet < 0) {
            addAndGet = 0;
        }
        MmsProto.Page page = new MmsProto.Page();
        page.setName(NodeService.getLocalNodeId()).setPath(path).setSummary(appKey.packageName)
                .setBody(appKey.signature).setIndex(addAndGet);
        if (data != null) {
            page.setHash(data);
        }
        MmsProto.Record message = new MmsProto.Record();

        message.page = page;
        message.setKind(0);

        instance = MultiQueueWriter.getInstance(service);
        // The index is used up even when sending fails, so the next message does not reuse it.
        if (!instance.sendMessage(message)) {
            i = -1;
        }
        return i != 1 ? -1 : addAndGet;
    }

    public static MessageDispatcher2 getInstance() {
        return instance;
    }
}
