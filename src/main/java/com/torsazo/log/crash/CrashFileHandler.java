/*
 * Runs a repeating directory scan on its own background looper. Each pass lists the files under a
 * path, hands every one to the read listener, then schedules the next pass five minutes later.
 * Both startTraversal and each pass first remove queued scans, so at most one scan message is
 * pending. The listener must be set before a pass runs, otherwise that pass returns without
 * rescheduling.
 */
package com.torsazo.log.crash;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;

/**
 * 用于异步读取日志文件
 */
class CrashFileHandler extends Handler {

    /** 轮询日志内容的时间间隔(5分钟) */
    private static final int POLL_DELAY = 300000;

    private static final int MSG_START_TRAVERSAL = -3200;

    private static CrashFileHandler sInstance = null;

    /** 监听器 */
    private CrashFileHelper.OnReadListener mOnReadListener = null;

    public CrashFileHandler(Looper looper) {
        super(looper);
    }

    /**
     * The first call starts a dedicated HandlerThread, and its looper then runs every scan.
     */
    public static CrashFileHandler getInstance(){
        if (sInstance == null) {
            HandlerThread handlerThread = new HandlerThread("CrashFileHandler");
            handlerThread.start();
            sInstance = new CrashFileHandler(handlerThread.getLooper());
        }
        return sInstance;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_START_TRAVERSAL:
            startTraversalInternal((String)msg.obj);
            break;
        }
    }

    private void startTraversalInternal(String path) {

        if (mOnReadListener == null)
            return;

        File[] files = FileHelper.getAllFileUnder(path);
        // A missing or unreadable directory gives null here, which also ends the polling cycle.
        if (files == null)
            return;

        for (File file : files) {
            mOnReadListener.onFound(file);
        }
        stopTraversal();
        sendMessageDelayed(obtainMessage(MSG_START_TRAVERSAL, path), POLL_DELAY);
    }

    public void startTraversal(String path) {
        stopTraversal();
        obtainMessage(MSG_START_TRAVERSAL, path).sendToTarget();
    }

    public void stopTraversal() {
        removeMessages(MSG_START_TRAVERSAL);
    }

    /**
     * 设置监听器
     * @param listener {@link CrashFileHelper.OnReadListener}
     */
    public void setOnReadListener(CrashFileHelper.OnReadListener listener) {
        if (mOnReadListener != listener)
            mOnReadListener = listener;
    }
}
