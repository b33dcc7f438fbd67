/*
 * Queues outgoing records for a connected channel, splits them into 16 KiB pieces and sends them
 * from a loop that prefers the smallest non-empty size class. sendMessage gates records by
 * connection and, when the CS link is up, by a path whitelist. Asset records go through
 * requestQueue to a helper thread. Other records are batched in pendingRequests and moved to the
 * piece queues on a handler thread, either at once or when signalChange later runs. Pieces of one
 * record are enqueued while holding that queue's monitor so they stay contiguous, and notifyAll on
 * lock wakes the sending loop when new pieces arrive.
 */
package com.torsazo.android.transport;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torsazo.android.stats.StatsService;
import com.torsazo.wear.stats.IMmsStats;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import speech.sdk.AlarmHelper;
import speech.sdk.AssetTransport;
import speech.sdk.BtLog;
import speech.sdk.ChannelHandler;
import speech.sdk.DebugConfig;
import speech.sdk.MmsProto.Record;
import speech.sdk.MmsProto.Settings2;
import speech.sdk.ProtoMessage;
import speech.sdk.RequestDescriber;

public class MultiQueueWriter extends Thread {
    /**
     * Carries one piece together with its describing tag, the kind of request and the asset name
     * or fetch key it belongs to; path is null for records batched by signalChange.
     */
    public static class MessagePieceWrapper {
        public static enum RequestType {
            FetchRequest,
            SetRequest,
            Other;

            private RequestType() {
            }
        }

        public String tag;
        public RequestType requestType;
        public String path;
        public Settings2 piece;

        public MessagePieceWrapper(String tag, RequestType requestType, String path, Settings2 piece) {
            this.tag = tag;
            this.requestType = requestType;
            this.path = path;
            this.piece = piece;
        }

        /**
         * A piece is last when its zero-based level equals the piece count minus one; for a
         * 3-piece record only level 2 qualifies.
         */
        public boolean isLastPiece() {
            return piece.getLevel() + 1 == piece.getMode();
        }
    }

    /**
     * Called from the sending loop after the final piece of a non-set record, or the final file
     * piece of a set record, has been sent and flushed.
     */
    public interface PieceListener {
        void onPieceSent(MessagePieceWrapper.RequestType requestType, String str);
    }

    /**
     * Keyed by size class 0 to 4 from sizeClassFor; entries are created lazily by
     * getSizeClassQueue and read by the sending loop, both under the map's monitor.
     */
    private final SparseArray<LinkedBlockingQueue<MessagePieceWrapper>> sizeClassQueues = new SparseArray<LinkedBlockingQueue<MessagePieceWrapper>>();
    /**
     * Asset records accepted by sendMessage, taken one at a time by requestThread.
     */
    private BlockingQueue<Record> requestQueue = new LinkedBlockingQueue<Record>();
    private RequestHandlerThread requestThread = new RequestHandlerThread();
    private final Lock lock = new ReentrantLock();
    private boolean stopped = false;
    /**
     * Names of assets whose pieces are being enqueued right now, checked by sendMessage to drop a
     * duplicate submitted meanwhile.
     */
    private Set<String> sendingAssetIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * True while a flush alarm is armed, so at most one alarm is pending; signalChange resets it
     * and cancels the alarm.
     */
    private AtomicBoolean flushScheduled = new AtomicBoolean(false);
    /**
     * Non-asset records waiting to be split, guarded by their own monitor because handleRequest
     * adds from callers' threads while signalChange drains on the handler thread.
     */
    private final Queue<Record> pendingRequests = new LinkedList<Record>();
    private Context context;
    private IMmsStats stats;
    /**
     * 唯一的实例
     */
    private static MultiQueueWriter instance;
    private PieceListener[] listeners;
    private Handler handler;

    /**
     * Starts the request thread and registers AssetTransport as the sole listener on first call;
     * the handler thread is started by the constructor.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (MultiQueueWriter.class) {
                if (instance == null) {
                    instance = new MultiQueueWriter(context);
                    instance.requestThread.start();
                    instance.listeners = new PieceListener[1];
                    instance.listeners[0] = AssetTransport.getInstance();
                }
            }
        }
    }

    public static MultiQueueWriter getInstance(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    /**
     * Sets stopped and interrupts so both loops end, quits the handler looper after posts already
     * due, and clears the instance so the next getInstance builds a new one.
     */
    public static void shutdown() {
        instance.stopped = true;
        instance.interrupt();
        instance.handler.getLooper().quitSafely();
        instance = null;
    }

    private MultiQueueWriter(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("MultiQueueWriter");
        thread.start();

        handler = new Handler(thread.getLooper());
    }

    public void setStats(IMmsStats stats) {
        this.stats = stats;
    }

    /**
     * 按大小分级从小到大取出分片并发送；发送或flush失败时保留当前分片重试。
     */
    @Override
    public void run() {
        // Kept across iterations when sending or flushing fails, so the same piece is retried
        // instead of a new one being polled.
        MessagePieceWrapper messagePieceWrapper = null;
        while (!this.stopped) {
            int queueIndex = -1;
            try {
                if (messagePieceWrapper == null) {
                    // Scans classes 0 through pieceSizes.length, five in all, taking from the
                    // smallest non-empty one so small messages overtake large transfers.
                    for (int i = 0; i <= pieceSizes.length; i++) {
                        LinkedBlockingQueue<MessagePieceWrapper> linkedBlockingQueue;
                        synchronized (this.sizeClassQueues) {
                            linkedBlockingQueue = this.sizeClassQueues.get(i);
                        }
                        if (linkedBlockingQueue != null) {
                            messagePieceWrapper = linkedBlockingQueue.poll();
                        }
                        if (messagePieceWrapper != null) {
                            queueIndex = i;
                            break;
                        }
                    }
                }
                // While disconnected or idle, waits up to 10 seconds on lock; enqueuing code calls
                // notifyAll to end the wait early.
                if (!isConnected() || messagePieceWrapper == null) {
                    try {
                        synchronized (this.lock) {
                            this.lock.wait(10000);
                        }
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                BtLog.info("MultiQueueWriter", "Logging sending message piece: " + messagePieceWrapper.tag + " " + messagePieceWrapper.piece.getFlags() + " " + messagePieceWrapper.piece.getLevel() + "/" + messagePieceWrapper.piece.getMode() + ", queue " + messagePieceWrapper.piece.getCount());
                if (!sendBytes(ProtoMessage.toByteArray(messagePieceWrapper.piece))) {
                    BtLog.info("MultiQueueWriter", "send failed");
                    continue;
                }
                boolean lastPiece = messagePieceWrapper.isLastPiece();
                // For set requests only file pieces, which carry flag 1, can end the transfer; the
                // record's own pieces carry flag 0 and never trigger a flush or the listeners.
                if (messagePieceWrapper.requestType == MessagePieceWrapper.RequestType.SetRequest && messagePieceWrapper.piece.getFlags() != 1) {
                    lastPiece = false;
                }
                // Flush and listener calls happen once per record, after its final piece; a failed
                // flush keeps the piece, so it is sent again.
                if (lastPiece) {
                    if (!flushTransport()) {
                        BtLog.info("MultiQueueWriter", "flush failed");
                        continue;
                    }
                    if (this.listeners != null) {
                        for (PieceListener listener : this.listeners) {
                            listener.onPieceSent(messagePieceWrapper.requestType, messagePieceWrapper.path);
                        }
                    }
                }
                messagePieceWrapper = null;
                // After each piece from the largest class, above 1048576 bytes, the loop pauses
                // 200 ms before scanning again.
                if (queueIndex == pieceSizes.length) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e2) {
                    }
                }
            } catch (Throwable th) {
                BtLog.info("MultiQueueWriter", "write message pieces failed.", th);
            }
        }
    }

    /**
     * 各大小分级的上限。
     */
    private static final long[] pieceSizes = {128, 16384, 262144, 1048576};

    /**
     * 截止时间至少要晚于当前时间的毫秒数，才会延迟发送。
     */
    private static int deadlineOffsetMs = 2000;

    /**
     * 处理传输请求。
     * 带asset的请求直接放入分片队列；
     * 其他请求在截止时间足够晚且待处理请求未满时延迟发送，否则立即发送。
     *
     * @param deadlineMs 请求的截止时间
     * @param message 请求包
     * @return true 消息已提交;否则返回false
     */
    private boolean handleRequest(final long deadlineMs, final Record message) {
        BtLog.debug("MultiQueueWriter", "handleRequest: tag=%s", RequestDescriber.describe(message));

        // Every record passed here is counted, including deferred ones; a remote failure is logged
        // and does not stop the request.
        if (stats != null) {
            try {
                stats.noteSend(StatsService.extractKey(message),
                        StatsService.computeSize(message));
            } catch (RemoteException e) {
                BtLog.info("MultiQueueWriter", "noteSend failed.", e);
            }
        }

        MessagePieceWrapper.RequestType requestType = MessagePieceWrapper.RequestType.Other;
        String identifier = null;

        // A record with info is treated as a set request even if it also has pair, since the info
        // check runs second.
        if (message.pair != null) {
            requestType = MessagePieceWrapper.RequestType.FetchRequest;
            identifier = message.pair.getKey();
        }
        if (message.info != null) {
            requestType = MessagePieceWrapper.RequestType.SetRequest;
            identifier = message.info.getName();
        }

        // Asset records skip batching and are split and enqueued on the calling thread.
        if (message.info != null) {
            return handleAssetRequest(identifier, requestType, message);
        }

        synchronized (pendingRequests) {
            pendingRequests.add(message);
        }

        BtLog.debug("MultiQueueWriter", "handleRequest, realtimeDeadline=%d, time=%d", deadlineMs, SystemClock.elapsedRealtime());

        // Sends at once when the deadline is under 2000 ms away or 199 or more records are
        // pending, so a deadline of 0 is always immediate. Example: at time 50000, deadline 51500
        // is immediate and deadline 60000 is deferred.
        if (deadlineMs < SystemClock.elapsedRealtime() + deadlineOffsetMs
                || pendingRequests.size() > (200 - 2)) {
            BtLog.info("MultiQueueWriter", "MultiQueueWriter: handling immediate message");
            signalChange();

            return true;
        }

        BtLog.debug("MultiQueueWriter", "handleRequest: setScheduler, uri=%s",
                message.document.getUrl());
        // False only means deferred: the record stays in pendingRequests until signalChange runs.
        scheduleWakeup(deadlineMs);

        return false;
    }

    /**
     * 将待处理的请求放入发送队列
     */
    public void signalChange() {
        BtLog.info("MultiQueueWriter", "Signal change");
        // Draining on the single handler thread serialises splitting, so batched records reach the
        // piece queues in arrival order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Record> toQueue;

                synchronized (pendingRequests) {
                    if (pendingRequests.size() <= 0) {
                        return;
                    }

                    // Copying and clearing under the monitor means records added meanwhile wait
                    // for the next signal instead of being lost or sent twice.
                    toQueue = new ArrayList<Record>(pendingRequests);
                    pendingRequests.clear();
                }

                // A pending alarm is cancelled because the records it would flush are being queued
                // now.
                if (flushScheduled.compareAndSet(true, false)) {
                    AlarmHelper.cancelAlarm(context, "MultiQueueWriter::QueueFlush");
                }

                for (Record rec : toQueue) {
                    handleNoAssetRequest(null, MessagePieceWrapper.RequestType.Other, rec);
                }
            }
        });
    }

    /**
     * 提交一个asset请求到队列等待发送
     *
     * @param identifier 请求标识
     * @param requestType 请求类型
     * @param message 传输的包
     * @return true表示asset请求已发送
     */
    private boolean handleAssetRequest(String identifier, MessagePieceWrapper.RequestType requestType,
                                       Record message) {
        String tag = RequestDescriber.describe(message);

        BtLog.debug("MultiQueueWriter", "handleRequestWithAsset: tag=%s", tag);

        //如果用文件传输
        if (message.info.hasNote()) {
            // The note holds a file path; the record bytes and the file contents travel as two
            // runs of pieces in the same queue.
            File file = new File(message.info.getNote());
            byte[] messageBytes = ProtoMessage.toByteArray(message);

            // The size class comes from record plus file length, so every piece of the asset lands
            // in one queue. Example: a 1000-byte record with a 300000-byte file totals 301000,
            // class 3.
            long messageSize = messageBytes.length + file.length();
            int sizeClass = sizeClassFor(messageSize);
            LinkedBlockingQueue<MessagePieceWrapper> queue = getSizeClassQueue(messageSize);
            List<Settings2> protos = splitIntoPieces(messageBytes, sizeClass);

            if (file.exists()) {
                // Holding the queue's monitor stops other producers from interleaving pieces; put
                // blocks while the bounded queue is full, so this thread waits on the sender.
                synchronized (queue) {
                    try {
                        // Marked as sending for the whole enqueuing so sendMessage ignores a
                        // duplicate; the finally block removes it whether or not this succeeds.
                        sendingAssetIds.add(identifier);

                        for (Settings2 proto :protos) {
                            queue.put(new MessagePieceWrapper(tag, requestType, identifier, proto));
                        }

                        try (InputStream fileStream = new FileInputStream(file)) {
                            Iterator<Settings2> pieceIterator = streamPieces(fileStream, (int)file.length(), sizeClass);
                            while (pieceIterator.hasNext()) {
                                queue.put(new MessagePieceWrapper(tag, requestType, identifier, pieceIterator.next()));
                                // Wakes the sending loop after each file piece so it drains the
                                // queue while this thread may be blocked on a full one.
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        BtLog.info("MultiQueueWriter", "fail to send the set asset request", ex);
                        return false;
                    } finally {
                        sendingAssetIds.remove(identifier);
                    }
                }

                return true;
            }
        }
        // Returns false when the record has no file path or the file does not exist; nothing is
        // queued in either case.
        return false;
    }

    /**
     * 处理不带asset的请求：将消息分片后放入对应大小的队列。
     *
     * @return true表示请求已添加到队列
     */
    private boolean handleNoAssetRequest(String identifier, MessagePieceWrapper.RequestType requestType, Record message) {

        String tag = RequestDescriber.describe(message);

        BtLog.debug("MultiQueueWriter", "handleNoAssetRequest: tag=%s", tag);

        byte[] messageBytes = ProtoMessage.toByteArray(message);
        // Here the size class depends on the record's serialized length alone.
        LinkedBlockingQueue<MessagePieceWrapper> queue = getSizeClassQueue(messageBytes.length);

        List<Settings2> allPieces = splitIntoPieces(messageBytes, sizeClassFor(messageBytes.length));

        synchronized (queue) {
            BtLog.info("MultiQueueWriter", "put total " + allPieces.size() + " piece into queue " + sizeClassFor(messageBytes.length) + " start.");
            for (Settings2 pieces : allPieces) {
                try {
                    // A failed put is logged only when debug output is enabled, and the remaining
                    // pieces are still queued.
                    queue.put(new MessagePieceWrapper(tag, requestType, identifier, pieces));
                } catch (Exception ex) {
                    if (DebugConfig.debugEnabled) {
                        BtLog.debug("MultiQueueWriter", "failed to queue: " + tag, ex);
                    }
                }
            }
            BtLog.info("MultiQueueWriter", "put total " + allPieces.size() + " piece into queue " + sizeClassFor(messageBytes.length) + " finished.");
        }

        // Wakes the sending loop, which otherwise could sleep up to 10 seconds.
        synchronized (lock) {
            lock.notifyAll();
        }

        return true;
    }

    /**
     * 安排任务执行时间
     *
     * @param deadlineMs 截止时间
     */
    private void scheduleWakeup(long deadlineMs) {
        BtLog.debug("MultiQueueWriter", "setScheduler, deadline=%d, time=%d, queueRemainCapacity=%d",
                deadlineMs, SystemClock.elapsedRealtime() + deadlineOffsetMs, 200 - pendingRequests.size());

        // Only the first deferred record arms an alarm; later deferred records rely on that alarm
        // without rescheduling it.
        if (flushScheduled.compareAndSet(false, true)) {
            long timeRemaining = deadlineMs - SystemClock.elapsedRealtime();
            // The window is 10% of the remaining time and the alarm is moved
            // earlier by the same amount.
            long actualWindow = Math.round(timeRemaining * 0.1);
            // Example: a deadline 20000 ms away gives a 2000 ms window and an alarm set 2000 ms
            // before the deadline.
            long actualDeadline = deadlineMs - actualWindow;

            AlarmHelper.scheduleWindowedAlarm(context, actualDeadline, actualWindow,
                    "MultiQueueWriter::QueueFlush");
        } else {
            BtLog.info("MultiQueueWriter", "MultiQueueWriter: not scheduling wakeup as a more urgent transfer already exists.");
        }
    }

    private boolean isConnected() {
        return ChannelHandler.getInstance().isConnected();
    }

    /**
     * 发送消息
     *
     * @param message proto message
     * @return false表示未连接、不在白名单上或已安排延迟发送
     */
    public boolean sendMessage(Record message) {
        BtLog.info("MultiQueueWriter", "sendMessage, message: " + RequestDescriber.describe(message));
        if (!isConnected()) {
            BtLog.info("MultiQueueWriter", "disconnected, cannot send message: "
                    + RequestDescriber.describe(message));
            return false;
        }

        // Without a CS connection every record passes; with one, only whitelisted paths go on and
        // the rest return false.
        if (!ChannelHandler.getInstance().isCSConnected() || isWhitelisted(message)) {
            if (message.info == null) {
                if (message.document != null) {
                    // Non-asset records go straight to handleRequest, which may defer them, so
                    // false here can mean deferred rather than dropped.
                    return handleRequest(message.document.getSize(), message);
                }
                return handleRequest(0, message);
            } else {
                BtLog.info("MultiQueueWriter", requestQueue.size() + " setAssetRequests in queue now. Now is sending " + sendingAssetIds);
                // A duplicate by asset name, whether being enqueued or waiting in requestQueue, is
                // dropped and still reported as accepted.
                if (sendingAssetIds.contains(message.info.getName())) {
                    BtLog.info("MultiQueueWriter", "Duplicate asset is sending, cancel it.");
                    //忽略重复的请求
                    return true;
                }
                //遍历Asset队列
                for (Record record : requestQueue) {
                    if (record.info == null) {
                        continue;
                    }
                    BtLog.info("MultiQueueWriter", "Request queue asset id: " + record.info.getName());
                    if (record.info.getName().equals(message.info.getName())) {
                        BtLog.error("MultiQueueWriter", "Duplicate asset request " + message.info.getName() + ", cancel it.");
                        return true;
                    }
                }
                // requestThread later splits this asset away from the caller's thread.
                requestQueue.add(message);
            }
        } else {
            BtLog.info("MultiQueueWriter",
                    "sendMessage, failed, cs connected but feature not in white list: "
                    + RequestDescriber.describe(message));
            return false;
        }

        return true;
    }

    /**
     * 判断消息路径是否在白名单上
     *
     * @param message message proto
     * @return false表示不在白名单上；没有路径时返回true
     */
    private boolean isWhitelisted(Record message) {
        String path;
        // The page path wins over the document URL's path; a record with neither is allowed.
        if (message.page != null) {
            path = message.page.getPath();
        } else if (message.document != null) {
            path = Uri.parse(message.document.getUrl()).getPath();
        } else {
            return true;
        }
        return isExactWhitelisted(path) || hasWhitelistedPrefix(path);
    }

    /**
     * Matched with startsWith, so a path like /healthcheck matches the /health entry as well.
     */
    private static final Set<String> prefixWhitelist = new HashSet<String>();
    static {
        prefixWhitelist.add("/notify");
        prefixWhitelist.add("/datetime");
        prefixWhitelist.add("/health");
        prefixWhitelist.add("/sports");
    }

    private static final Set<String> exactWhitelist = new HashSet<String>();
    static {
        exactWhitelist.add("/companion/find_phone");
        exactWhitelist.add("/companion/screenshot_to_album");
        exactWhitelist.add("/companion/screenshot_to_album/repponse");
        exactWhitelist.add("/calendar/add");
    }

    private boolean isExactWhitelisted(String path) {
        return exactWhitelist.contains(path);
    }

    private boolean hasWhitelistedPrefix(String path) {
        // Null or empty paths, such as from a URL without a path, never match a prefix.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        for (String prefix : prefixWhitelist) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if no asset requests are queued.
     */
    public boolean isQueueEmpty() {
        return requestQueue.isEmpty();
    }

    /**
     * Creates the queue for a class on first use under the map's monitor, so concurrent callers
     * share one queue per class; class 0 holds up to 100 pieces, the others 30.
     */
    private LinkedBlockingQueue<MessagePieceWrapper> getSizeClassQueue(long size) {
        int sizeClass = sizeClassFor(size);
        synchronized (sizeClassQueues) {
            LinkedBlockingQueue<MessagePieceWrapper> queue = sizeClassQueues.get(sizeClass);
            if (queue == null) {
                if (sizeClass == 0) {
                    // 小的消息可能有很多。 限制内存使用
                    queue = new LinkedBlockingQueue<MessagePieceWrapper>(100);
                } else {
                    queue = new LinkedBlockingQueue<MessagePieceWrapper>(30);
                }
                sizeClassQueues.append(sizeClass, queue);
            }
            return queue;
        }
    }

    /**
     * Returns the first index whose limit is at least size, or pieceSizes.length for anything
     * larger. Examples: 128 gives 0, 129 gives 1, 2000000 gives 4.
     */
    private static int sizeClassFor(long size) {
        int i;
        for (i = 0; i < pieceSizes.length; i++) {
            if (pieceSizes[i] >= size) {
                break;
            }
        }
        return i;
    }

    private static final int PIECE_SIZE = 16 * 1024;

    private static List<Settings2> splitIntoPieces(byte[] data, int sizeClass) {
        List<Settings2> pieces = new ArrayList<Settings2>();
        // Round up.
        int numPieces = (data.length - 1) / PIECE_SIZE + 1;

        // Example: 20000 bytes gives two pieces of 16384 and 3616 bytes at levels 0 and 1, both
        // with mode 2; empty data yields an empty list.
        for (int i = 0; i < data.length; i += PIECE_SIZE) {
            byte[] payload = new byte[Math.min(data.length, i + PIECE_SIZE) - i];
            System.arraycopy(data, i, payload, 0, payload.length);
            // Record pieces carry flag 0, the size class as count and their index as level.
            pieces.add(new Settings2()
                    .setPayload(payload)
                    .setCount(sizeClass)
                    .setLevel(i/PIECE_SIZE)
                    .setFlags(0)
                    .setMode(numPieces));
        }
        return pieces;
    }

    private static Iterator<Settings2> streamPieces(final InputStream in, int length, final int sizeClass) {
        final int numPieces = (length - 1) / PIECE_SIZE + 1;
        return new Iterator<Settings2>() {
            byte[] buf = new byte[PIECE_SIZE];
            int i = 0;
            int bytesRead;

            @Override
            public boolean hasNext() {
                // Each hasNext call reads the next chunk into buf, so hasNext and next must
                // alternate once per piece; an I/O error surfaces as IllegalStateException, which
                // handleAssetRequest catches.
                try {
                    bytesRead = in.read(buf);
                } catch (IOException ex) {
                    BtLog.info("MultiQueueWriter", "fail to read byte from inputstream", ex);
                    throw new IllegalStateException(ex);
                }
                return bytesRead >= 0;
            }

            @Override
            public Settings2 next() {
                // Copies only the bytes of the latest read, so a short final chunk yields a short
                // payload; file pieces carry flag 1.
                return new Settings2()
                        .setPayload(Arrays.copyOf(buf, bytesRead))
                        .setCount(sizeClass)
                        .setLevel(i++)
                        .setFlags(1)
                        .setMode(numPieces);
            }

            // Removal does nothing; pieces cannot be dropped through the iterator.
            @Override
            public void remove() {
            }
        };
    }

    /**
     * Passes asset records to handleRequest one at a time, polling with a 10 second timeout so the
     * stopped flag is rechecked at least that often while idle.
     */
    class RequestHandlerThread extends Thread {
        @Override
        public void run() {
            while (!MultiQueueWriter.this.stopped) {
                try {
                    Record req = requestQueue.poll(10000, TimeUnit.MILLISECONDS);
                    if (req != null) {
                        handleRequest(0, req);
                    }
                } catch (Exception ex) {
                    BtLog.info("MultiQueueWriter", "handle request failed.", ex);
                }
            }
        }
    }

    /**
     * Both calls report success as a boolean; false makes the sending loop retry the same piece.
     */
    private boolean sendBytes(byte[] data) {
        return ChannelHandler.getInstance().send(null, data);
    }

    private boolean flushTransport() {
        return ChannelHandler.getInstance().flush();
    }
}
