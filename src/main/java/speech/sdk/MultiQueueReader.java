/*
 * Rebuilds incoming transport data into records and publishes them to registered PacketListeners.
 * onRead posts each raw chunk to the DataReader handler thread, where it is parsed as a piece.
 * Pieces with flags 0 are collected per queue id until the announced total arrives, then
 * concatenated and parsed as a record. A record that carries info is held back: the following
 * pieces for that queue id are appended to a cache file whose path is written into info, and the
 * record is published when the file is complete. All piece handling runs on that one thread, and
 * the per-queue maps are touched only there.
 */
package speech.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;

import com.torsazo.android.node.Channel;
import com.torsazo.android.stats.StatsService;
import com.torsazo.wear.stats.IMmsStats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class MultiQueueReader implements Handler.Callback, Channel.OnReadListener {
    private Handler handler;
    private IMmsStats stats;
    /**
     * Message pieces received so far per queue id, in index order; an entry is removed once its
     * message completes or is dropped.
     */
    private SparseArray<List<MmsProto.Settings2>> messagePieces = new SparseArray<>();
    private List<PacketListener> listeners = new ArrayList<>();
    /**
     * At most one attachment in progress per queue id, with the record waiting to be published.
     */
    private SparseArray<PendingAttachment> attachments = new SparseArray<>();
    private static volatile MultiQueueReader instance;
    /**
     * Chunks posted but not yet processed; it is used only for debug logging.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);

    /**
     * Creates the singleton lazily with double-checked locking on the class. The field is
     * volatile, so other threads see the fully constructed reader with its handler thread already
     * started.
     */
    public static MultiQueueReader getInstance() {
        if (instance == null) {
            synchronized (MultiQueueReader.class) {
                if (instance == null) {
                    instance = new MultiQueueReader();
                }
            }
        }
        return instance;
    }

    /**
     * Quitting the looper drops any chunks still queued. A later getInstance builds a new reader
     * with no listeners and no stats.
     */
    public static void release() {
        synchronized (MultiQueueReader.class) {
            if (instance == null) {
                return;
            }
            instance.listeners.clear();
            instance.handler.getLooper().quit();
            instance = null;
        }
    }

    private MultiQueueReader() {
        HandlerThread handlerThread = new HandlerThread("DataReader");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }

    public void addListener(PacketListener packetListener) {
        listeners.add(packetListener);
    }

    public void setStats(IMmsStats stats) {
        this.stats = stats;
    }

    @Override
    public boolean handleMessage(Message message) {
        // onRead only posts what 1, so other messages are left unhandled.
        if (message.what != 1) {
            return false;
        }
        // The logged value is the count before this chunk is taken off.
        int decrementAndGet = pendingCount.getAndDecrement();
        if (DebugConfig.debugEnabled) {
            BtLog.debug("MultiQueueReader", "processing incoming data, current count: " + decrementAndGet);
        }
        processPiece((byte[]) message.obj);
        return true;
    }

    @Override
    public void onRead(byte[] bytes) {
        // Called on the channel's read thread; parsing is moved to the handler thread so chunks
        // are handled one at a time in arrival order.
        handler.obtainMessage(1, bytes).sendToTarget();
        pendingCount.getAndIncrement();
    }

    private void processPiece(byte[] bytes) {
        // The outer catch keeps any failure, including an IOException from the cache file, from
        // reaching the looper thread.
        try {
            MmsProto.Settings2 messagePiece;
            try {
                messagePiece = MmsProto.Settings2.parseFrom(bytes);
            } catch (Exception e) {
                TransferLogger.infoWithThrowable("MultiQueueReader", "parse message piece failed.", e);
                return;
            }
            TransferLogger.debug("MultiQueueReader", "Logging incoming message piece: " + messagePiece.getFlags() + " " + messagePiece.getLevel() + "/" + messagePiece.getMode() + ", queue " + messagePiece.getCount());
            // Type 0 is a message piece, anything else belongs to an attachment.
            if (messagePiece.getFlags() == 0) {
                handleMessagePiece(messagePiece);
            } else {
                handleAttachmentPiece(messagePiece);
            }
        } catch (Exception e) {
            TransferLogger.infoWithThrowable("MultiQueueReader", "read the message piece exception.", e);
        }
    }

    private void handleAttachmentPiece(MmsProto.Settings2 attachmentSettings) throws IOException {
        // A piece for a queue with no pending attachment is dropped, and abortAttachment then only
        // removes an absent key.
        if (attachments.get(attachmentSettings.getCount()) == null) {
            TransferLogger.error("MultiQueueReader", "Skip an unkonwn attachment piece without request header.");
            abortAttachment(attachmentSettings.getCount());
            return;
        }
        PendingAttachment pendingAttachment = attachments.get(attachmentSettings.getCount());
        // Pieces must arrive strictly in order starting at 0. Any gap or repeat discards the whole
        // attachment and deletes its file.
        if (pendingAttachment.nextPiece != attachmentSettings.getLevel()) {
            TransferLogger.error("MultiQueueReader", "Attach message piece received out of order; expected: " + pendingAttachment.nextPiece + " but got: " + attachmentSettings.getLevel());
            abortAttachment(attachmentSettings.getCount());
            return;
        }
        try {
            pendingAttachment.stream.write(attachmentSettings.getPayload());
        } catch (IOException e) {
            abortAttachment(attachmentSettings.getCount());
            // The file is closed and deleted before the exception is rethrown, so processPiece
            // only has to log it.
            throw e;
        }
        pendingAttachment.nextPiece++;
        // nextPiece now counts the pieces written. With a total of 3, pieces 0, 1 and 2 bring it
        // to 3 and complete the attachment, while a total smaller than the pieces received aborts
        // it.
        if (pendingAttachment.nextPiece > attachmentSettings.getMode()) {
            TransferLogger.error("MultiQueueReader", "Attach message piece received out of range; expected total " + attachmentSettings.getMode() + " but got: " + pendingAttachment.nextPiece);
            abortAttachment(attachmentSettings.getCount());
            return;
        }
        // The stream is closed before publishing, so the file named in info is complete when
        // listeners see the record.
        if (pendingAttachment.nextPiece == attachmentSettings.getMode()) {
            pendingAttachment.stream.close();
            attachments.remove(attachmentSettings.getCount());
            publish(pendingAttachment.message);
        }
    }

    /**
     * Closes the stream of the queue's pending attachment and deletes its cache file, ignoring
     * close errors, and removes the entry; when there is no pending attachment, only the removal
     * happens.
     */
    private void abortAttachment(int i) {
        PendingAttachment pendingAttachment = attachments.get(i);
        if (pendingAttachment != null) {
            try {
                pendingAttachment.stream.close();
            } catch (Exception e) {
            }
            File file = new File(pendingAttachment.message.info.getNote());
            if (file.exists()) {
                file.delete();
            }
        }
        attachments.remove(i);
    }

    private void handleMessagePiece(MmsProto.Settings2 settings3) throws IOException {
        // Any message piece on a queue ends an unfinished attachment there and deletes its partial
        // file.
        abortAttachment(settings3.getCount());
        // Negative queue ids are rejected before being used as keys.
        if (settings3.getCount() < 0) {
            TransferLogger.error("MultiQueueReader", "Message piece has an invalid queue id.");
            return;
        }
        List<MmsProto.Settings2> arrayList = messagePieces.get(settings3.getCount());
        if (arrayList == null) {
            arrayList = new ArrayList<>();
            messagePieces.put(settings3.getCount(), arrayList);
        }
        int expected;
        // The expected index is one past the last stored piece, or 0 for a new message; for
        // example, stored pieces 0 and 1 expect 2.
        if (!arrayList.isEmpty()) {
            expected = arrayList.get(arrayList.size() - 1).getLevel() + 1;
        } else {
            expected = 0;
        }
        // A mismatch drops everything collected for this queue, so only a new piece 0 can start it
        // again.
        if (expected != settings3.getLevel()) {
            messagePieces.remove(settings3.getCount());
            TransferLogger.error("MultiQueueReader", "Message piece received out of order; expected: " + expected + " but got: " + settings3.getLevel());
            return;
        }
        arrayList.add(settings3);
        // The total is read from each arriving piece; more pieces than the total drops the
        // message.
        if (arrayList.size() > settings3.getMode()) {
            messagePieces.remove(settings3.getCount());
            TransferLogger.error("MultiQueueReader", "Message piece received out of range; expected total " + settings3.getMode() + " but got: " + arrayList.size());
            return;
        }
        // With a total of 2, pieces 0 and 1 complete the message. The list is removed before
        // parsing, so a parse failure leaves no state behind.
        if (arrayList.size() == settings3.getMode()) {
            messagePieces.remove(settings3.getCount());
            MmsProto.Record reassemble = reassemble(arrayList);
            if (reassemble == null) {
                TransferLogger.error("MultiQueueReader", "Dropping message that could not be reassembled, queue " + settings3.getCount());
                return;
            }
            if (reassemble.info == null) {
                publish(reassemble);
                return;
            }
            // The message announces an attachment; its pieces are written to a cache file.
            File createTempFile = createTempFile();
            // Opened in append mode, and the new entry expects attachment piece 0 next.
            FileOutputStream fileOutputStream = new FileOutputStream(createTempFile, true);
            reassemble.info.setNote(createTempFile.getAbsolutePath());
            PendingAttachment pendingAttachment = new PendingAttachment(reassemble, 0, fileOutputStream);
            attachments.append(settings3.getCount(), pendingAttachment);
        }
    }

    /**
     * Concatenates the payloads in list order and parses the result as a Record, returning null if
     * parsing fails. A single piece's payload is parsed directly without a copy. For example,
     * payloads of 100 and 40 bytes give a 140-byte buffer with the second payload at offset 100.
     */
    private MmsProto.Record reassemble(List<MmsProto.Settings2> list) {
        TransferLogger.debug("MultiQueueReader", "Reconstructing message with the pieces.");
        int offset = 0;
        int totalLength = 0;
        for (MmsProto.Settings2 settings : list) {
            totalLength += settings.getPayload().length;
        }
        byte[] data;
        if (list.size() == 1) {
            data = list.get(0).getPayload();
        } else {
            data = new byte[totalLength];
            for (MmsProto.Settings2 settings2 : list) {
                int length = settings2.getPayload().length;
                System.arraycopy(settings2.getPayload(), 0, data, offset, length);
                offset += length;
            }
        }
        TransferLogger.debug("MultiQueueReader", "Message reconstruct completed, returning message size : " + data.length);
        try {
            return MmsProto.Record.parseFrom(data);
        } catch (Exception e2) {
            TransferLogger.infoWithThrowable("MultiQueueReader", "Parse request from message pieces failed.", e2);
            return null;
        }
    }

    /**
     * Reports the receive to stats when a stats binder is set, then calls each listener in turn on
     * the reader thread, so a slow listener holds up every later chunk. When debug logging is on,
     * publishing that takes more than 1000 ms is logged.
     */
    private void publish(MmsProto.Record record) {
        if (DebugConfig.debugEnabled) {
            BtLog.debug("MultiQueueReader", "publish: " + RequestDescriber.describe(record));
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (stats != null) {
            try {
                stats.noteReceive(StatsService.extractKey(record), StatsService.computeSize(record));
            } catch (RemoteException e) {
                TransferLogger.infoWithThrowable("MultiQueueReader", "noteReceive failed.", e);
            }
        }
        if (listeners != null && record != null) {
            for (PacketListener onPacket : listeners) {
                onPacket.onPacket(record);
            }
        }
        long elapsedRealtime2 = SystemClock.elapsedRealtime() - elapsedRealtime;
        if (DebugConfig.debugEnabled && elapsedRealtime2 > 1000) {
            BtLog.warn("MultiQueueReader", "heavy operation for incoming data: " + RequestDescriber.describe(record) + ", time used: " + elapsedRealtime2);
        }
    }

    private File createTempFile() {
        // The file name is the millisecond time plus a random int, so two attachments started at
        // the same moment are unlikely to share a file.
        return AssetStore.getInstance().getCacheFile(System.currentTimeMillis() + "@" + new Random().nextInt());
    }

    /**
     * One attachment being received: the record to publish when done, the index of the next
     * expected piece, and the open stream to its cache file.
     */
    static class PendingAttachment {
        public MmsProto.Record message;
        public int nextPiece;
        public OutputStream stream;

        public PendingAttachment(MmsProto.Record record, int i, OutputStream fileOutputStream) {
            this.message = record;
            this.nextPiece = i;
            this.stream = fileOutputStream;
        }
    }
}
