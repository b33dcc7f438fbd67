package com.torsazo.stub.watch;

import com.google.protobuf.nano.MessageNano;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import speech.sdk.DataMap;
import speech.sdk.MmsProto;

/**
 * STAND-IN for the watch (a device, not rebuilt here): the peer at the far end of the phone's
 * RFCOMM link. It speaks the phone's own wire format: frames of tag FB EF F3 ED, a 4-byte
 * little-endian length and a MmsProto.Settings2 piece (at most 16 KiB of a serialised
 * MmsProto.Record, type 0, or of an asset file, type 1). It answers the connect label with its
 * own, answers the sync request with its data items after the phone's last seen seqId, fetches
 * the assets of the items it receives, sends its own items' assets when the phone fetches them, keeps the messages and data items the phone sends, and
 * can send a message or a data item to the phone, or delete an item.
 */
public class StandInWatch {
    private static final byte[] TAG = {(byte) 0xFB, (byte) 0xEF, (byte) 0xF3, (byte) 0xED};
    private static final int PIECE = 16 * 1024;

    private final String nodeId;
    private final String name;
    private volatile InputStream in;
    private volatile OutputStream out;
    private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    private final Map<Integer, ByteArrayOutputStream> pieces = new HashMap<>();
    private final Map<Integer, MmsProto.Record> assetHeaders = new HashMap<>();
    private final Map<Integer, ByteArrayOutputStream> assetFiles = new HashMap<>();
    /** Messages from the phone: path and payload, in arrival order (a test may read them unlocked). */
    public final List<Map.Entry<String, byte[]>> messages = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Data items by URI, the phone's and its own. */
    public final Map<String, MmsProto.Document> dataItems = new HashMap<>();
    /** Asset bytes by asset id. */
    public final Map<String, byte[]> assets = new HashMap<>();
    /** The ids of the watch's assets that the phone has received (acknowledged). */
    public final java.util.Set<String> fetched = new java.util.HashSet<>();
    private volatile String phoneNodeId;
    private long seqId = 1000;
    private int messageId;
    private Thread writer;
    private volatile boolean running = true;

    public StandInWatch(String nodeId, String name, InputStream fromPhone, OutputStream toPhone) {
        this.nodeId = nodeId;
        this.name = name;
        this.in = fromPhone;
        this.out = toPhone;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getPhoneNodeId() {
        return phoneNodeId;
    }

    public StandInWatch start() {
        writer = new Thread(this::writeLoop, "StandInWatch-writer");
        writer.start();
        Thread reader = new Thread(this::readLoop, "StandInWatch-reader");
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    /**
     * Drops the link: the writer ends and the reading end closes, so the phone's reads and writes
     * fail as on a lost connection.
     */
    public void disconnect() {
        running = false;
        writer.interrupt();
        try {
            in.close();
        } catch (IOException e) {
            // closed already
        }
    }

    /**
     * The watch comes back in range on a new link (the phone's next connect reaches these
     * streams), with its data and apps; what it sends while away goes out then.
     */
    public StandInWatch reconnect(InputStream fromPhone, OutputStream toPhone) {
        disconnect();
        in = fromPhone;
        out = toPhone;
        pieces.clear(); // a message cut off with the old link is lost
        assetHeaders.clear();
        assetFiles.clear();
        running = true;
        return start();
    }

    /** Sends a message as the watch app pkg (signed with the digest sig) sends it. */
    public void sendMessage(String path, byte[] data, String pkg, String sig) {
        MmsProto.Page page = new MmsProto.Page().setName(nodeId).setPath(path).setHash(data)
                .setIndex(++messageId).setSummary(pkg).setBody(sig);
        MmsProto.Record record = new MmsProto.Record().setKind(0);
        record.page = page;
        send(record);
    }

    /** Puts a data item of the watch at wear://NODE/path and sends it to the phone once connected. */
    public void putDataItem(String path, DataMap map, String pkg, String sig) {
        putDataItem(path, map, new HashMap<>(), pkg, sig);
    }

    /**
     * Puts a data item of the watch with asset files (key to bytes): the map refers to them, and
     * the phone fetches them when it wants them.
     */
    public synchronized void putDataItem(String path, DataMap map, Map<String, byte[]> files, String pkg, String sig) {
        MmsProto.Document document = new MmsProto.Document().setName(nodeId)
                .setUrl("wear:" + path).setUpdated(++seqId).setAuthor(pkg).setSummary(sig);
        List<MmsProto.Item> items = new ArrayList<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String assetId = nodeId + "-asset-" + seqId + "-" + file.getKey();
            assets.put(assetId, file.getValue());
            map.putAsset(file.getKey(), com.torsazo.android.wearable.Asset.createFromRef(assetId));
            items.add(new MmsProto.Item().setKey(file.getKey()).setValue(assetId));
        }
        document.setData(map.toByteArray());
        document.items = items.toArray(new MmsProto.Item[0]);
        dataItems.put(key(document), document);
        // before the connect labels are exchanged the item waits for the phone's sync request
        if (phoneNodeId != null) {
            sendDocument(document);
        }
    }

    /** Deletes a data item (the phone's too, as the watch's user dismisses it) and tells the phone. */
    public synchronized void deleteDataItem(String path) {
        MmsProto.Document document = dataItem(path);
        dataItems.remove(key(document));
        document.setPublished(true).setUpdated(++seqId);
        sendDocument(document);
    }

    /** An asset the phone asked for: its header record, then the file in pieces, on queue 3. */
    private void sendAsset(MmsProto.Pair2 fetch) {
        byte[] file = assets.get(fetch.getKey());
        MmsProto.Record header = new MmsProto.Record();
        header.info = new MmsProto.Info().setName(fetch.getKey()).setAuthor(fetch.getValue()).setSummary(fetch.getExtra());
        outgoing.add(MessageNano.toByteArray(new MmsProto.Settings2().setPayload(MessageNano.toByteArray(header))
                .setCount(3).setLevel(0).setMode(1).setFlags(0)));
        int total = Math.max(1, (file.length - 1) / PIECE + 1);
        for (int i = 0; i < total; i++) {
            byte[] payload = new byte[Math.max(0, Math.min(PIECE, file.length - i * PIECE))];
            System.arraycopy(file, i * PIECE, payload, 0, payload.length);
            outgoing.add(MessageNano.toByteArray(new MmsProto.Settings2().setPayload(payload)
                    .setCount(3).setLevel(i).setMode(total).setFlags(1)));
        }
    }

    /**
     * An item's key here: wear://NODE/path. On the link an item's url is wear:/path and its name is
     * the node that owns it, as the phone sends its own; a put to the other side's item replaces it.
     */
    private static String key(MmsProto.Document document) {
        String path = document.getUrl().substring("wear:".length());
        return "wear://" + document.getName() + (path.startsWith("//") ? path.substring(path.indexOf('/', 2)) : path);
    }

    public synchronized MmsProto.Document dataItem(String path) {
        for (MmsProto.Document document : dataItems.values()) {
            if (document.getUrl().endsWith(path)) {
                return document;
            }
        }
        return null;
    }

    private void sendDocument(MmsProto.Document document) {
        MmsProto.Record record = new MmsProto.Record().setKind(7);
        record.document = document;
        send(record);
    }

    private void send(MmsProto.Record record) {
        byte[] bytes = MessageNano.toByteArray(record);
        int queue = bytes.length <= 128 ? 0 : bytes.length <= 16384 ? 1 : 2;
        int total = (bytes.length - 1) / PIECE + 1;
        for (int i = 0; i < total; i++) {
            byte[] payload = new byte[Math.min(PIECE, bytes.length - i * PIECE)];
            System.arraycopy(bytes, i * PIECE, payload, 0, payload.length);
            outgoing.add(MessageNano.toByteArray(new MmsProto.Settings2().setPayload(payload)
                    .setCount(queue).setLevel(i).setMode(total).setFlags(0)));
        }
    }

    private void writeLoop() {
        OutputStream out = this.out;
        try {
            while (running) {
                byte[] piece = outgoing.take();
                int n = piece.length;
                out.write(TAG);
                out.write(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
                out.write(piece);
                out.flush();
            }
        } catch (InterruptedException | IOException e) {
            // the link is down
        }
    }

    private void readLoop() {
        InputStream in = this.in; // its own link's: one that is dropped ends with it
        try {
            while (running) {
                int matched = 0;
                while (matched < TAG.length) {
                    int b = in.read();
                    if (b < 0) {
                        return;
                    }
                    matched = (byte) b == TAG[matched] ? matched + 1 : ((byte) b == TAG[0] ? 1 : 0);
                }
                byte[] length = readFully(in, 4);
                int n = (length[0] & 255) | (length[1] & 255) << 8 | (length[2] & 255) << 16
                        | (length[3] & 255) << 24;
                onPiece(MmsProto.Settings2.parseFrom(readFully(in, n)));
            }
        } catch (IOException e) {
            // the link is down
        }
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buffer = new byte[n];
        for (int got = 0; got < n; ) {
            int r = in.read(buffer, got, n - got);
            if (r < 0) {
                throw new IOException("end of stream");
            }
            got += r;
        }
        return buffer;
    }

    private void onPiece(MmsProto.Settings2 piece) throws IOException {
        int queue = piece.getCount();
        if (piece.getFlags() == 1) {
            ByteArrayOutputStream file = assetFiles.get(queue);
            file.write(piece.getPayload());
            if (piece.getLevel() + 1 == piece.getMode()) {
                MmsProto.Record header = assetHeaders.remove(queue);
                onAsset(header.info.getName(), assetFiles.remove(queue).toByteArray());
            }
            return;
        }
        ByteArrayOutputStream buffer = piece.getLevel() == 0 ? new ByteArrayOutputStream() : pieces.get(queue);
        pieces.put(queue, buffer);
        buffer.write(piece.getPayload());
        if (piece.getLevel() + 1 < piece.getMode()) {
            return;
        }
        MmsProto.Record record = MmsProto.Record.parseFrom(pieces.remove(queue).toByteArray());
        if (record.info != null) {
            assetHeaders.put(queue, record);
            assetFiles.put(queue, new ByteArrayOutputStream());
        } else {
            onRecord(record);
        }
    }

    private synchronized void onRecord(MmsProto.Record record) {
        if (record.label != null) {
            phoneNodeId = record.label.getTitle();
            MmsProto.Record reply = new MmsProto.Record().setKind(1);
            reply.label = new MmsProto.Label().setTitle(nodeId).setSubtitle(name).setDescription(nodeId);
            send(reply);
        }
        if (record.timestamp != null) {
            for (MmsProto.Document document : dataItems.values()) {
                if (document.getName().equals(nodeId) && document.getUpdated() > record.timestamp.getTime()) {
                    sendDocument(document);
                }
            }
        }
        if (record.pair != null && assets.containsKey(record.pair.getKey())) {
            sendAsset(record.pair);
        }
        if (record.text != null) {
            fetched.add(record.text.getContent());
            notifyAll();
        }
        if (record.page != null) {
            messages.add(new java.util.AbstractMap.SimpleEntry<>(record.page.getPath(), record.page.getHash()));
            notifyAll();
        }
        if (record.document != null) {
            MmsProto.Document document = record.document;
            if (document.isPublished()) {
                dataItems.remove(key(document));
            } else {
                dataItems.put(key(document), document);
                for (MmsProto.Item item : document.items) {
                    if (!assets.containsKey(item.getValue())) {
                        MmsProto.Record fetch = new MmsProto.Record();
                        fetch.pair = new MmsProto.Pair2().setKey(item.getValue())
                                .setValue(document.getAuthor()).setExtra(document.getSummary());
                        send(fetch);
                    }
                }
            }
            notifyAll();
        }
    }

    private synchronized void onAsset(String assetId, byte[] bytes) {
        assets.put(assetId, bytes);
        MmsProto.Record ack = new MmsProto.Record();
        ack.text = new MmsProto.Text().setContent(assetId);
        send(ack);
        notifyAll();
    }

    /**
     * Starts a daemon thread, named name, that hands each message the phone sends from now on to
     * handler, in order: an app of this watch that answers the phone's messages.
     */
    public void serveMessages(String name, java.util.function.BiConsumer<String, byte[]> handler) {
        Thread thread = new Thread(() -> {
            int seen = 0;
            try {
                while (true) {
                    final int done = seen;
                    await(() -> messages.size() > done, Long.MAX_VALUE / 4);
                    List<Map.Entry<String, byte[]>> news;
                    synchronized (this) {
                        news = new ArrayList<>(messages.subList(seen, messages.size()));
                    }
                    seen += news.size();
                    for (Map.Entry<String, byte[]> message : news) {
                        handler.accept(message.getKey(), message.getValue());
                    }
                }
            } catch (InterruptedException e) {
                // the watch is gone
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Waits up to millis for the condition, which is checked under this watch's lock. */
    public synchronized boolean await(java.util.function.BooleanSupplier condition, long millis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(Math.min(left, 100));
        }
        return true;
    }
}
