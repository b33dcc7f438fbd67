/*
 * Stores serialized events in a file-backed queue and uploads them in batches through a
 * DispatchStrategy. Enqueue calls only validate and post work to a private handler thread, which
 * appends to the queue file and evicts the oldest entry once 5000 are held. A flush goes to the
 * network executor when the queue reaches the flush size or the fixed-rate scheduler fires. The
 * upload runs under mFlushLock, so batch removal cannot interleave with eviction, and entries the
 * writer rejects stay queued.
 */
package com.torsazo.log.dispatch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.annotation.RequiresPermission;

import com.torsazo.log.Cartographer;
import com.torsazo.log.ValueMap;
import com.torsazo.log.strategy.BatchPayloadWriter;
import com.torsazo.log.strategy.DispatchStrategy;
import com.torsazo.log.util.Utils;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import speech.sdk.IoUtils;
import speech.sdk.Logger;
import speech.sdk.TrafficStatUtils;
import speech.sdk.QueueFile;

/**
 * BufferedDispatcher buffers the data to disk and periodically
 * flushes them through the {@link DispatchStrategy}.
 */
public class BufferedDispatcher implements Dispatcher {

  private static final String TAG = "LogSDK";
  private static final Charset UTF_8 = Charset.forName("UTF-8");
  /**
   * Caps the number of queued entries, not bytes; performEnqueue drops the oldest entry to stay
   * within it.
   */
  private static final int MAX_QUEUE_SIZE = 5000;
  /**
   * Upper bound on the payload bytes placed into one batch; the last entry added can push the
   * total past it, because the check runs before that entry is counted.
   */
  private static final int BUFFER_SIZE_LIMIT = 2560 * 1024;
  private static final int MESSAGE_SIZE_LIMIT = 15 * 1024;

  /**
   * Guards queue-file removal, both by eviction on the handler thread and by the upload on the
   * network executor.
   */
  private final Object mFlushLock = new Object();
  private final Cartographer mCartographer = Cartographer.INSTANCE;
  private final ExecutorService mNetworkExecutor;
  private final DispatchStrategy mStrategy;
  private final ScheduledExecutorService mFlushScheduler;
  private final HandlerThread mLogThread;
  private final Handler mHandler;
  private QueueFile mQueueFile;
  private boolean mShutdown;

  private int mFlushQueueSize;

  private BufferedDispatcher(Context context, QueueFile queueFile, ExecutorService networkExecutor,
                             DispatchStrategy strategy, long flushIntervalInMillis, int maxQueueSize) {
    this.mStrategy = strategy;
    this.mNetworkExecutor = networkExecutor;
    this.mFlushQueueSize = maxQueueSize;
    this.mQueueFile = queueFile;

    mLogThread = new HandlerThread("BufferedDispatcher", Process.THREAD_PRIORITY_BACKGROUND);
    mLogThread.start();
    mHandler = new Handler(mLogThread.getLooper());

    // Uses a single scheduler thread; the first flush runs one interval after construction and
    // then every interval, 30 seconds with the short create overload.
    mFlushScheduler = Executors.newScheduledThreadPool(1, new Utils.AnalyticsThreadFactory());
    // Flush periodically.
    mFlushScheduler.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        flush();
      }
    }, flushIntervalInMillis, flushIntervalInMillis, TimeUnit.MILLISECONDS);
  }

  /** Create the queue file.
   * If the file is corrupt, delete the file to start fresh.
   */
  private static QueueFile createQueueFile(File folder, String name) throws IOException {
    // Ensure folder exists.
    createDirectory(folder);
    File file = new File(folder, name);
    try {
      // On an open failure the existing file is deleted, losing its queued entries, and a new one
      // is opened once; a second failure propagates.
      return new QueueFile(file);
    } catch (IOException e) {
      // The queue file is corrupt, remove and replace.
      if (!file.delete()) {
        throw new IOException("Could not create queue file (" + name + ") in " + folder + ".");
      }
      return new QueueFile(file);
    }
  }

  private static void createDirectory(File folder) throws IOException {
    if (!folder.exists() && !folder.mkdirs() && !folder.isDirectory()) {
      throw new IOException("Could not create directory at " + folder);
    }
  }

  @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
  public static synchronized BufferedDispatcher create(Context context, ExecutorService executor,
                                                       String tag, DispatchStrategy strategy) {
    return create(context, executor, tag, strategy, 30 * 1000, 20);
  }

  @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
  public static synchronized BufferedDispatcher create(Context context, ExecutorService executor,
                                                       String tag, DispatchStrategy strategy,
                                                       long flushInterval, int flushSize) {
    // The tag names the queue file inside the app-private log_queue directory, so dispatchers with
    // distinct tags keep separate queues.
    File folder = context.getDir("log_queue", Context.MODE_PRIVATE);
    QueueFile queueFile;
    try {
      queueFile = createQueueFile(folder, tag);
    } catch (IOException e) {
      // An unusable queue file becomes an IOError, so create fails instead of returning a
      // dispatcher without storage.
      throw new IOError(e);
    }
    return new BufferedDispatcher(context, queueFile, executor, strategy,
        flushInterval, flushSize);
  }

  @Override
  public void enqueue(final String serializedMap) {
    // Checked on the caller's thread, so an empty or oversized event is dropped with a warning
    // before any work is posted.
    if (Utils.isNullOrEmpty(serializedMap) || serializedMap.length() > MESSAGE_SIZE_LIMIT) {
      Logger.warn(TAG, "Dispatcher Could not serialize payload %s", serializedMap);
      return;
    }

    queueToThread(new Runnable() {
      @Override
      public void run() {
        performEnqueue(serializedMap);
      }
    });
  }

  public void enqueue(final ValueMap payload) {
    if (payload == null) {
      return;
    }

    queueToThread(new Runnable() {
      @Override
      public void run() {
        try {
          performEnqueue(mCartographer.toJson(payload));
        } catch (IOException e) {
          Utils.error(e, "Parse JSON failed.");
        }
      }
    });
  }


  private void performEnqueue(String serializedObj) {
    // The unlocked size check avoids taking the flush lock on every enqueue; it is repeated under
    // the lock because an upload may have shrunk the queue in the meantime.
    if (mQueueFile.size() >= MAX_QUEUE_SIZE) {
      synchronized (mFlushLock) {
        /* Double check inside the lock and make sure the queue is actually at capacity and not overflowed. */
        if (mQueueFile.size() >= MAX_QUEUE_SIZE) {
          Utils.debug("Queue is at max capacity (%s), removing oldest payload.", mQueueFile.size());
          /* Remove the oldest payload to make room for this one. */
          try {
            mQueueFile.remove();
          } catch (Exception e) {
            fatalError(e);
          }
        }
      }
    }
    try {
      if (Utils.isNullOrEmpty(serializedObj) || serializedObj.length() > MESSAGE_SIZE_LIMIT) {
        throw new IOException("Could not serialize payload " + serializedObj);
      }
      // An IllegalArgumentException from the queue file is treated as corruption and clears the
      // whole queue via fatalError, while an IOException drops only this event.
      mQueueFile.add(serializedObj.getBytes(UTF_8));
    } catch (IllegalArgumentException e) {
      /* Do not rethrow this as it will crash the caller's app.*/
      fatalError(e);
    } catch (IOException e) {
      Utils.error(e, "Could not add payload %s to queue: %s.", serializedObj, mQueueFile);
    }
    Utils.debug("Enqueued %s payload. Queue size is now : %s.", serializedObj, mQueueFile.size());
    // Example: with flush size 20, the enqueue that brings the queue to 20 entries submits a
    // flush, and later enqueues keep submitting until an upload shrinks the queue.
    if (mQueueFile.size() >= mFlushQueueSize) {
      submitFlush();
    }
  }

  private void submitFlush() {
    // Checked here to skip submitting work when the queue is empty or the strategy is disabled,
    // and checked again in performFlush because the queue may change before the task runs.
    if (!shouldFlush()) {
      return;
    }
    mNetworkExecutor.submit(new Runnable() {
      @Override
      public void run() {
        synchronized (mFlushLock) {
          performFlush();
        }
      }
    });
  }

  private void performFlush() {
    if (!shouldFlush()) {
      return;
    }

    Utils.debug("Uploading payloads in queue to Segment.");
    BatchPayloadWriter writer = null;
    try {
      TrafficStatUtils.setTrafficTag(0x12340001);
      HashMap<String, String> addedParams = new HashMap<>();
      // The count is taken before the batch is written, so it can exceed the number actually sent
      // when the batch stops early.
      addedParams.put("totallines", String.valueOf(mQueueFile.size()));
      writer = mStrategy.createBatchWriter(addedParams);
      writer.beginBatchArray();
      int payloadsUploaded = 0;
      while (payloadsUploaded < BUFFER_SIZE_LIMIT) {
        byte[] data = mQueueFile.peek();
        if (data == null) {
          break;
        }
        // A false return ends the batch without removing that entry, so it stays at the head of
        // the queue for the next flush.
        boolean include = writer.emitPayloadObject(new String(data, UTF_8));
        if (!include) {
          break;
        }
        payloadsUploaded += data.length;
        // Entries are removed one at a time after being emitted, so an exception mid-batch leaves
        // every entry not yet emitted in the queue.
        mQueueFile.remove();
      }
      writer.endBatchArray();
      Utils.debug("Uploaded %s payloads. Queue size is now %s.", payloadsUploaded, mQueueFile.size());
    } catch (IOException e) {
      Utils.error(e, "Error while uploading payloads");
    } catch (NoSuchElementException e) {
      Utils.error(e, "Unable to remove payload from queueFile: %s", mQueueFile);
      // Rethrown after logging, so the task submitted to the network executor ends with this
      // exception.
      throw e;
    } catch (OutOfMemoryError e) {
      Logger.info(TAG, "queue file peek oom:" + e);
      fatalError(e);
    } finally {
      // Runs on every path, so the writer is closed and the traffic tag is cleared even after an
      // error.
      IoUtils.closeQuietly(writer);
      TrafficStatUtils.clearTrafficTag();
    }
  }

  /**
   * Stops the executors and the handler thread, then closes the queue file; once mShutdown is set,
   * later calls do nothing.
   */
  void shutdown() {
    if (mShutdown) {
      return;
    }
    mNetworkExecutor.shutdown();
    mFlushScheduler.shutdown();
    mLogThread.quit();
    closeQuietly(mQueueFile);
    mShutdown = true;
  }

  /* Helper to handle potentially corrupted queue files. */
  private void fatalError(Throwable throwable) {
    Utils.error(throwable, "Queue File corrupted");
    try {
      mQueueFile.clear();
    } catch (IOException e) {
      Utils.error(throwable, "Could not clear queue: %s.", mQueueFile);
    }
  }

  private static void closeQuietly(QueueFile file) {
    if (file == null) return;
    try {
      file.close();
    } catch (IOException ignored) {
    }
  }

  @SuppressLint("MissingPermission")
  private boolean shouldFlush() {
    return mQueueFile.size() > 0 && mStrategy.isEnable();
  }

  /**
   * Public and scheduled flushes pass through the handler thread first, so the flush decision
   * comes after any enqueues already posted.
   */
  public void flush() {
    queueToThread(new Runnable() {
      @Override
      public void run() {
        submitFlush();
      }
    });
  }

  private void queueToThread(Runnable runnable) {
    mHandler.post(runnable);
  }
}
