package com.torsazo.stub.watch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import speech.sdk.DataMap;
import speech.sdk.MmsProto;

/**
 * STAND-IN for the watch's music file manager and battery service (on the device, not rebuilt
 * here), working on a StandInWatch. Music: it keeps its songs and disk as the data items
 * /file_manager/response/music_list and /file_manager/response/disk_usage (DataMap "data", JSON),
 * stores each file the phone pushes (data item /file_manager/transfer/push/..., asset "object",
 * "file_path") once its asset has arrived, and deletes the paths of /file_manager/request/delete.
 * Battery: it answers /companion/get_battery_stats with its stats file, when it has one.
 * Recorder: a recording the phone renames (its item /voice_recorder/voice/..., with "rename")
 * takes the new title in the watch's own item.
 */
public class WatchMedia {
    private final StandInWatch watch;
    private final String pkg;
    private final String sig;
    private final long total;
    private final List<JSONObject> songs = new ArrayList<>();
    private final Set<String> stored = new HashSet<>();
    private final Set<MmsProto.Document> renamed = new HashSet<>();
    /** The renames the phone sent (rename_old, rename_new), in order. */
    public final List<DataMap> renames = new ArrayList<>();
    /** The stats file the watch answers with; null: no answer. */
    public volatile byte[] batteryStats;

    public WatchMedia(StandInWatch watch, String pkg, String sig, long diskTotal) {
        this.watch = watch;
        this.pkg = pkg;
        this.sig = sig;
        this.total = diskTotal;
        synchronized (watch) {
            publish();
        }
        Thread thread = new Thread(this::serve, "StandInWatch-media");
        thread.setDaemon(true);
        thread.start();
    }

    /** A song already on the watch. */
    public void addSong(String path, String title, String artist, long size, long duration) {
        synchronized (watch) {
            addSongLocked(path, title, artist, size, duration);
        }
    }

    private void addSongLocked(String path, String title, String artist, long size, long duration) {
        JSONObject song = new JSONObject();
        song.put("path", path);
        song.put("title", title);
        song.put("artist", artist);
        song.put("album", "");
        song.put("size", size);
        song.put("duration", duration);
        song.put("createAt", System.currentTimeMillis());
        songs.add(song);
        publish();
    }

    public List<String> songPaths() {
        synchronized (watch) {
            List<String> paths = new ArrayList<>();
            for (JSONObject song : songs) {
                paths.add(song.getString("path"));
            }
            return paths;
        }
    }

    /** Under the watch's lock, as all of this stand-in's state. */
    private void publish() {
        long occupied = 0;
        for (JSONObject song : songs) {
            occupied += song.getLongValue("size");
        }
        DataMap list = new DataMap();
        list.putString("data", JSON.toJSONString(songs));
        watch.putDataItem("/file_manager/response/music_list", list, pkg, sig);
        JSONObject disk = new JSONObject();
        disk.put("mounted", true);
        disk.put("occupied", occupied);
        disk.put("total", total);
        DataMap usage = new DataMap();
        usage.putString("data", disk.toJSONString());
        watch.putDataItem("/file_manager/response/disk_usage", usage, pkg, sig);
    }

    private void serve() {
        int seen = 0;
        try {
            while (true) {
                final int done = seen;
                watch.await(() -> watch.messages.size() > done || pushReady() != null || renameReady() != null,
                        Long.MAX_VALUE / 4);
                List<Map.Entry<String, byte[]>> news;
                MmsProto.Document push;
                synchronized (watch) {
                    news = new ArrayList<>(watch.messages.subList(seen, watch.messages.size()));
                    push = pushReady();
                    MmsProto.Document rename = renameReady();
                    if (rename != null) {
                        onRename(rename);
                    }
                }
                seen += news.size();
                for (Map.Entry<String, byte[]> message : news) {
                    onMessage(message.getKey(), message.getValue());
                }
                if (push != null) {
                    onPush(push);
                }
            }
        } catch (InterruptedException e) {
            // the watch is gone
        }
    }

    /** A pushed file whose asset has arrived and that is not stored yet; under the watch's lock. */
    private MmsProto.Document pushReady() {
        for (MmsProto.Document document : watch.dataItems.values()) {
            if (document.getUrl().contains("/file_manager/transfer/push/") && !stored.contains(document.getUrl())
                    && document.items.length > 0 && watch.assets.containsKey(document.items[0].getValue())) {
                return document;
            }
        }
        return null;
    }

    /** A recording the phone renamed and the watch has not yet; under the watch's lock. */
    private MmsProto.Document renameReady() {
        for (MmsProto.Document document : watch.dataItems.values()) {
            if (document.getUrl().contains("/voice_recorder/voice/") && !renamed.contains(document)
                    && DataMap.fromByteArray(document.getData()).getDataMap("rename") != null) {
                return document;
            }
        }
        return null;
    }

    private void onRename(MmsProto.Document document) {
        renamed.add(document);
        DataMap rename = DataMap.fromByteArray(document.getData()).getDataMap("rename");
        renames.add(rename);
        String path = document.getUrl().substring(document.getUrl().indexOf("/voice_recorder/"));
        DataMap map = DataMap.fromByteArray(document.getData());
        map.remove("rename");
        map.putString("title", rename.getString("rename_new"));
        watch.putDataItem(path, map, java.util.Collections.singletonMap("file",
                watch.assets.get(document.items[0].getValue())), pkg, sig);
    }

    private void onPush(MmsProto.Document document) {
        stored.add(document.getUrl());
        String path = DataMap.fromByteArray(document.getData()).getString("file_path");
        byte[] file;
        synchronized (watch) {
            file = watch.assets.get(document.items[0].getValue());
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        addSong(path, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name, "", file.length, 0);
    }

    private void onMessage(String path, byte[] data) {
        if ("/file_manager/request/delete".equals(path)) {
            List<String> paths = JSON.parseArray(new String(data, StandardCharsets.UTF_8), String.class);
            synchronized (watch) {
                songs.removeIf(song -> paths.contains(song.getString("path")));
                publish();
            }
        } else if ("/companion/get_battery_stats".equals(path) && batteryStats != null) {
            watch.sendMessage(path, batteryStats, pkg, sig);
        }
    }
}
