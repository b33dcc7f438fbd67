/*
 * A bound service that counts bytes sent and received per package and keeps those totals across
 * restarts in files on external storage. Binder calls wrap each report in a record and post it to
 * a single background handler thread, which adds it to a shared map and then decides whether to
 * write a snapshot file or rotate the totals into a last-period file. At creation the service
 * starts that thread, registers for battery broadcasts, publishes its binder through the system
 * service registry by reflection and posts a restore of the previous snapshot. Static helpers pick
 * a key out of a record and compute its serialized size plus the length of an attached file.
 */
package com.torsazo.android.stats;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.torsazo.wear.stats.IMmsStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import speech.sdk.MmsProto;
import speech.sdk.TransferLogger;

public class StatsService extends Service {
  /**
   * Used as the handler thread name, the log tag and the name the binder is published under.
   */
  public static String logTag = "Mmsstats";

  /**
   * onBind hands out the binder only to intents that carry exactly this action; any other intent
   * gets null.
   */
  public static String bindAction = "com.torsazo.android.stats.BIND";
  public static String persistFileName = "mms_stats_persist.log";
  public static String lastFileName = "mms_stats_last.log";
  /**
   * Once the current period is older than this (one day), the next recorded usage asks for a
   * rotation instead of a persist.
   */
  public long maxAge = TimeUnit.DAYS.toMillis(1);
  /**
   * After an hour without a snapshot, the next recorded usage asks for a persist.
   */
  public long persistInterval = TimeUnit.HOURS.toMillis(1);

  /**
   * restoreLog parses timestamps with this same pattern, so changing it stops older snapshot files
   * from being read; the pattern has second resolution, so a restored start time loses its
   * milliseconds.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.US);

  private BatteryReceiver batteryReceiver;
  /**
   * After each battery broadcast this holds the receiver's unplugged flag (true means no power
   * source); it starts as true.
   */
  private boolean plugged = true;
  private int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

  /**
   * Start of the current counting period; rotateLog resets it and restoreLog overwrites it from
   * the snapshot header.
   */
  private long startTime;
  /**
   * Time of the last successful snapshot write; checkPersist measures the persist interval from
   * it.
   */
  private long persistTime;

  StatsHandler handler;
  HandlerThread handlerThread;
  /**
   * Maps a package name to its counters; it is written on the handler thread and read from binder
   * threads in getStats and dump.
   */
  Map<String, PackageStats> packageStats;

  private StatsBinder binder;

  @Override
  public void onCreate() {
    // init stats
    packageStats = new HashMap<String, PackageStats>();

    // The thread must be started before its looper is requested, because the handler is built on
    // that looper.
    handlerThread = new HandlerThread(logTag);
    handlerThread.start();

    handler = new StatsHandler(handlerThread.getLooper());

    // Both times start at now, so the first persist waits a full interval.
    startTime = System.currentTimeMillis();
    persistTime = startTime;

    batteryReceiver = new BatteryReceiver();
    IntentFilter iFilter = new IntentFilter();
    iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
    registerReceiver(batteryReceiver, iFilter);

    // add service
    binder = new StatsBinder();
    // Failure to publish is only logged; clients can still reach the binder through onBind.
    publishService(logTag, binder);

    // restore
    Message.obtain(handler, StatsHandler.MESSAGE_RESTORE).sendToTarget();
  }

  @Override
  public IBinder onBind(Intent intent) {
    if (bindAction.equals(intent.getAction())) {
      return binder;
    } else {
      return null;
    }
  }

  /**
   * Prints the header and current counters, then queues one action per recognised option. These
   * actions run later on the handler thread, so this output never reflects them, and a repeated
   * option queues its action again.
   */
  @Override
  protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
    writer.println("Mms stats");
    writer.println("starts at: " + new Date(startTime));
    writer.println("persist at: " + new Date(persistTime));

    synchronized (packageStats) {
      for (Map.Entry<String, PackageStats> entry : packageStats.entrySet()) {
        String pkg = entry.getKey();
        PackageStats ps = entry.getValue();
        writer.println("pkg: " + pkg + ", send: " + ps.sentBytes + ", receive: " + ps.receivedBytes);
      }
    }

    if (args != null) {
      for (int i = 0; i < args.length; i++) {
        String opt = args[i];
        if (opt.equals("--reset")) {
          writer.println("reset ....");
          Message.obtain(handler, StatsHandler.MESSAGE_ROTATE).sendToTarget();
        } else if (opt.equals("--persist")) {
          writer.println("persist ....");
          Message.obtain(handler, StatsHandler.MESSAGE_PERSIST).sendToTarget();
        } else if (opt.equals("--restore")) {
          writer.println("restore ....");
          Message.obtain(handler, StatsHandler.MESSAGE_RESTORE).sendToTarget();
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    // persist the current stats before shutting down.
    Message.obtain(handler, StatsHandler.MESSAGE_PERSIST).sendToTarget();
    // quitSafely lets the persist message queued just above run before the loop ends.
    if (handlerThread != null) {
      Looper looper = handlerThread.getLooper();
      looper.quitSafely();
    }

    unregisterReceiver(batteryReceiver);
  }

  /**
   * Runs on the handler thread. A null package is charged to this service's own package, so
   * noteSend(null, 100) adds 100 to that entry's sent bytes.
   */
  private void addSent(String pkg, long bytes) {
    if (pkg == null) {
      pkg = getPackageName();
    }

    synchronized (packageStats) {
      PackageStats stats = packageStats.get(pkg);
      if (stats == null) {
        stats = new PackageStats();
        packageStats.put(pkg, stats);
      }
      stats.sentBytes += bytes;
    }

    checkPersist();
  }

  private void addReceived(String pkg, long bytes) {
    if (pkg == null) {
      pkg = getPackageName();
    }

    synchronized (packageStats) {
      PackageStats stats = packageStats.get(pkg);
      if (stats == null) {
        stats = new PackageStats();
        packageStats.put(pkg, stats);
      }
      stats.receivedBytes += bytes;
    }

    checkPersist();
  }

  /**
   * Rotation takes precedence over persisting: with startTime 25 hours ago, a rotation is
   * requested even if a persist is also due. The hasMessages check keeps repeated updates from
   * queuing several rotations while one is still pending.
   */
  private void checkPersist() {
    long now = System.currentTimeMillis();

    if (now - startTime > maxAge) {
      if (!handler.hasMessages(StatsHandler.MESSAGE_ROTATE)) {
        Message.obtain(handler, StatsHandler.MESSAGE_ROTATE).sendToTarget();
      }
    } else if (now - persistTime > persistInterval) {
      Message.obtain(handler, StatsHandler.MESSAGE_PERSIST).sendToTarget();
    }
  }

  /**
   * Requires mounted external storage and creates the torsazo/mmsstats directory on demand. It
   * throws IOException otherwise, and every caller here catches and logs it.
   */
  private File getLogDir() throws IOException {
    String state = Environment.getExternalStorageState();
    if (!state.equals(Environment.MEDIA_MOUNTED)) {
      throw new IOException("External storage is not available, cannot write battery log");
    }

    File topDir = Environment.getExternalStorageDirectory();
    String topDirPath = topDir.getPath();
    File logDir = new File(topDirPath, "torsazo/mmsstats");
    if (!logDir.exists() && !logDir.mkdirs()) {
      throw new IOException("Failed to create log dir " + logDir.toString());
    }

    return logDir;
  }

  /**
   * Overwrites the snapshot file with two header lines followed by one "pkg,sent,received" line
   * per package. persistTime advances only when the write succeeds, so a failed write is requested
   * again on the next update.
   */
  private void persistLog() {
    FileWriter writer = null;
    try {
      long now = System.currentTimeMillis();

      File logFile = new File(getLogDir(), persistFileName);
      writer = new FileWriter(logFile);

      // header
      writer.write("Start time: " + dateFormat.format(new Date(startTime)));
      writer.write("\n");

      writer.write("End time: " + dateFormat.format(new Date(now)));
      writer.write("\n");

      // log content
      for (Map.Entry<String, PackageStats> entry : packageStats.entrySet()) {
        String pkg = entry.getKey();
        PackageStats ps = entry.getValue();

        writer.write(pkg + "," + ps.sentBytes + "," + ps.receivedBytes);
        writer.write("\n");
      }

      writer.flush();
      persistTime = now;
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Reads the snapshot back, takes startTime from its header and adds each line's counts into the
   * map. A missing file raises FileNotFoundException, which the outer catch logs, so nothing is
   * restored; a bad header returns early and leaves the file in place.
   */
  private void restoreLog() {
    BufferedReader reader = null;
    try {
      File logFile = new File(getLogDir(), persistFileName);
      reader = new BufferedReader(new FileReader(logFile));

      // header
      String line = reader.readLine();
      if (line == null || line.indexOf("Start time: ") < 0) {
        return;
      }

      String startString = line.substring("Start time: ".length());
      try {
        Date restoreTime = dateFormat.parse(startString);
        // The period continues from its pre-restart start, so maxAge still counts from the
        // original start time.
        startTime = restoreTime.getTime();
      } catch (ParseException ex) {
        ex.printStackTrace();
        return;
      }

      // ignore the end time line.
      reader.readLine();

      while (true) {
        line = reader.readLine();
        if (line == null) {
          break;
        }

        // Lines that do not split into exactly three fields are skipped. split drops trailing
        // empty strings, so "pkg,1," gives two fields and is ignored.
        String[] cols = line.split(",");
        if (cols == null || cols.length != 3) {
          continue;
        }

        String pkg = cols[0];

        // the received count is only read when the sent count parses
        long sent = 0;
        long receive = 0;
        try {
          // For a line such as "pkg,x,5" both values stay 0, but the package entry is still
          // created below.
          sent = Long.parseLong(cols[1]);
          try {
            receive = Long.parseLong(cols[2]);
          } catch (NumberFormatException ex) {
          }
        } catch (NumberFormatException ex) {
        }

        synchronized (packageStats) {
          PackageStats packageStat = packageStats.get(pkg);
          if (packageStat == null) {
            packageStat = new PackageStats();
          }
          packageStat.sentBytes += sent;
          packageStat.receivedBytes += receive;
          // The put is redundant for an existing entry but is needed to insert a new one.
          packageStats.put(pkg, packageStat);
        }
      }

      // remove old file if we finish parse log file.
      logFile.delete();
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Writes the same format as persistLog to the last-period file, replacing the previous one, then
   * clears the counters and starts a new period. If the write fails the counters and startTime
   * stay as they are, so later updates keep requesting rotation.
   */
  private void rotateLog() {
    FileWriter writer = null;
    try {
      long now = System.currentTimeMillis();

      File logFile = new File(getLogDir(), lastFileName);
      writer = new FileWriter(logFile);

      // header
      writer.write("Start time: " + dateFormat.format(new Date(startTime)));
      writer.write("\n");

      writer.write("End time: " + dateFormat.format(new Date(now)));
      writer.write("\n");

      // log content
      for (Map.Entry<String, PackageStats> entry : packageStats.entrySet()) {
        String pkg = entry.getKey();
        PackageStats ps = entry.getValue();

        writer.write(pkg + "," + ps.sentBytes + "," + ps.receivedBytes);
        writer.write("\n");
      }

      writer.flush();

      // clear stats
      synchronized (packageStats) {
        packageStats.clear();
      }
      startTime = now;
      // Resetting persistTime as well makes the first persist of the new period wait a full
      // interval.
      persistTime = startTime;
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Carries a package name and byte count from a binder thread to the handler in Message.obj.
   */
  class UsageRecord {
    String packageName;
    long bytes;

    public UsageRecord(String packageName, long bytes) {
      super();
      this.packageName = packageName;
      this.bytes = bytes;
    }
  }

  /**
   * The handler thread processes messages one at a time in the order they were posted, so counter
   * updates and file operations never overlap one another.
   */
  class StatsHandler extends Handler {
    public static final int MESSAGE_SEND = 0;
    public static final int MESSAGE_RECEIVE = 1;
    public static final int MESSAGE_ROTATE = 0x2;
    public static final int MESSAGE_PERSIST = 0x3;
    public static final int MESSAGE_RESTORE = 0x4;

    public StatsHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MESSAGE_SEND: {
          UsageRecord rc = (UsageRecord) msg.obj;
          addSent(rc.packageName, rc.bytes);
          break;
        }
        case MESSAGE_RECEIVE: {
          UsageRecord rc = (UsageRecord) msg.obj;
          addReceived(rc.packageName, rc.bytes);
          break;
        }
        case MESSAGE_ROTATE: {
          rotateLog();
          break;
        }
        case MESSAGE_PERSIST: {
          persistLog();
          break;
        }
        case MESSAGE_RESTORE: {
          restoreLog();
          break;
        }
      }
    }
  }

  /**
   * Checks the fields in a fixed order and answers from the first non-null one. A record with both
   * page and pair set yields the page summary; timestamp, text, label, or no field at all yields
   * null.
   */
  public static String extractKey(MmsProto.Record record) {
    if (record.page != null) {
      return record.page.getSummary();
    }
    if (record.document != null) {
      return record.document.getAuthor();
    }
    if (record.timestamp != null) {
      return null;
    }
    if (record.pair != null) {
      return record.pair.getKey();
    }
    if (record.info != null) {
      return record.info.getAuthor();
    }
    if (record.text != null) {
      return null;
    }
    if (record.label != null) {
      return null;
    }
    return null;
  }

  /**
   * Looked up once by reflection and shared by every caller. If the lookup fails it stays null, so
   * the lookup is retried on each call.
   */
  private static Method computeSizeMethod;

  private static void cacheComputeMethod() {
    if (computeSizeMethod == null) {
      synchronized (StatsService.class) {
        if (computeSizeMethod == null) {
          try {
            Method m = MmsProto.Record.class.getDeclaredMethod("computeSerializedSize");
            m.setAccessible(true);
            computeSizeMethod = m;
          } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Adds the serialized size to the length of the file named by info's note, if that file exists:
   * 120 bytes plus a 4096-byte file gives 4216. If the method is missing the result is 0; if
   * invocation fails, only the file length counts.
   */
  public static long computeSize(MmsProto.Record record) {
    cacheComputeMethod();

    if (computeSizeMethod == null) {
      Log.e(logTag, "No computeSerializedSize defined !!");
      return 0;
    }

    long byteUsage = 0L;
    try {
      // The reflected call returns a boxed Integer, which is unboxed and widened into the long
      // total.
      byteUsage += (Integer) computeSizeMethod.invoke(record);
    } catch (IllegalAccessException ex) {
      ex.printStackTrace();
    } catch (InvocationTargetException ex) {
      ex.printStackTrace();
    }

    if (record.info != null) {
      File assetFile = new File(record.info.getNote());
      if (assetFile.exists()) {
        byteUsage += assetFile.length();
        TransferLogger.log(
            logTag, "assetFile " + assetFile.getPath() + " length " + assetFile.length());
      }
    }

    return byteUsage;
  }

  /**
   * Requests a rotation when the device goes from charging at full to unplugged, so each discharge
   * is counted from zero.
   */
  class BatteryReceiver extends BroadcastReceiver {
    private BatteryReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
        // EXTRA_PLUGGED is 0 when no power source is attached, and it defaults to 0 when absent.
        boolean noPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0;
        int status =
            intent.getIntExtra(
                BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

        // Example: while charging at 100% the stored status is full and the stored flag is false;
        // unplugging sends a broadcast with the flag true, so the values differ and a rotation is
        // queued. Because the stored flag starts as true, a first broadcast received while
        // unplugged never rotates.
        if (plugged != noPlugged && noPlugged && batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
          // if previous full charged then begin to positive discharge now,
          // reset the usage data
          Message.obtain(handler, StatsHandler.MESSAGE_ROTATE).sendToTarget();
        }

        // The stored values are updated only after the check, so the next broadcast is compared
        // with this one.
        plugged = noPlugged;
        batteryStatus = status;
      }
    }
  }

  /**
   * Running byte totals for one package, changed only on the handler thread.
   */
  class PackageStats {
    long sentBytes;
    long receivedBytes;

    private PackageStats() {}

    public long total() {
      return sentBytes + receivedBytes;
    }
  }

  /**
   * Runs on binder threads. The note methods only post messages and never touch the map, and the
   * counts change only once the handler processes those messages.
   */
  class StatsBinder extends IMmsStats.Stub {
    private StatsBinder() {}

    @Override
    public void noteSend(String packageName, long size) {
      TransferLogger.log(logTag, "noteSend " + packageName + " " + size);

      UsageRecord us = new UsageRecord(packageName, size);
      Message.obtain(handler, StatsHandler.MESSAGE_SEND, us).sendToTarget();
    }

    @Override
    public void noteReceive(String packageName, long size) {
      TransferLogger.log(logTag, "noteReceive " + packageName + " " + size);
      UsageRecord us = new UsageRecord(packageName, size);
      Message.obtain(handler, StatsHandler.MESSAGE_RECEIVE, us).sendToTarget();
    }

    @Override
    public Map<String, Long> getStats() {
      Map<String, Long> stats = new HashMap<String, Long>();

      synchronized (packageStats) {
        for (Map.Entry<String, PackageStats> entry : packageStats.entrySet()) {
          // Only the sent-plus-received total is returned, so callers cannot tell the two
          // directions apart.
          stats.put(entry.getKey(), entry.getValue().total());
        }
      }

      return stats;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter fout, String[] args) {
      // Output goes to the caller only if it holds the DUMP permission; otherwise a denial line
      // names its pid and uid.
      if (checkCallingPermission("android.permission.DUMP") != PackageManager.PERMISSION_GRANTED) {
        fout.println(
            "Permission Denial: can't dump Mms Stats from from pid="
                + Binder.getCallingPid()
                + ", uid="
                + Binder.getCallingUid()
                + " without permission "
                + "android.permission.DUMP");
        return;
      }

      StatsService.this.dump(fd, fout, args);
    }
  }

  /**
   * Calls the hidden ServiceManager.addService through reflection. Any exception, such as a
   * missing class or a denied call, is printed and swallowed.
   */
  private void publishService(String name, IBinder service) {
    Log.i(logTag, "addService: " + name + " " + service);

    try {
      final ClassLoader loader = ClassLoader.getSystemClassLoader();

      final Class serviceManagerClass = loader.loadClass("android.os.ServiceManager");

      Method addServiceMethod =
          serviceManagerClass.getMethod("addService", String.class, IBinder.class);
      addServiceMethod.invoke(null, name, service);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
