/*
 * Base service that hands push messages to the subclass's onPushMessage on its own HandlerThread.
 * Messages arrive either in the bind intent's message extra or as calls on the PushListener
 * binder. Binder calls go through checkCaller first, which accepts a uid only if one of its
 * packages is the fixed package name or one that CompanionPackages.isCompanionApp accepts. The
 * destroyed flag, read under lock, stops posting once onDestroy has quit the thread.
 */
package speech.sdk;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Clients who receive push messages extend this class to handle incoming
 * pushes. The service is bound with the action
 * {@code com.torsazo.android.push.BIND_LISTENER}.
 */
public abstract class PushListenerService extends Service {
  private final String tag = "PushServiceListener";

  private IBinder binder;

  private Handler handler;

  private HandlerThread handlerThread;

  /**
   * Uid that last passed the package check, so repeat calls from it skip the lookup; -1 means none
   * yet.
   */
  private volatile int lastCallerUid = -1;

  private Object lock = new Object();

  private boolean destroyed = false;

  /**
   * Override this method to handle a push message.
   *
   * @param message
   *          the push message.
   */
  public abstract void onPushMessage(String message);

  @Override
  public void onCreate() {
    super.onCreate();
    AppLog.debug(tag, "on create start, package name = " + getPackageName() + ".");
    handlerThread = new HandlerThread("PushServiceListener");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
    binder = new ListenerBinder();
    AppLog.debug(tag, "on create success, package name = " + getPackageName() + ".");
  }

  @Override
  public void onDestroy() {
    // Set before the thread quits; the bind and binder paths read it under lock before posting.
    destroyed = true;
    if (handlerThread != null) {
      handlerThread.quit();
    }
    super.onDestroy();
  }

  private boolean isTrustedUid(int uid) {
    PackageManager manager = getPackageManager();
    // A shared uid can map to several packages; null, returned for an unknown uid, means
    // rejection.
    String[] packages = manager.getPackagesForUid(uid);
    if (packages != null) {
      for (String pkg : packages) {
        if ("com.torsazo.android".equals(pkg)
            || CompanionPackages.isCompanionApp(pkg)) {
          return true;
        }
      }
    }
    return false;
  }

  private void checkCaller() {
    int uid = Binder.getCallingUid();
    // Rejection throws to the binder caller rather than returning a value.
    if (uid != lastCallerUid) {
      if (!isTrustedUid(uid)) {
        throw new SecurityException("Caller is not TorsazoServices");
      }
      lastCallerUid = uid;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    AppLog.debug(tag, "on bind, package name = " + getPackageName());
    String action = intent.getAction();
    if ("com.torsazo.android.push.BIND_LISTENER".equals(action)) {
      AppLog.debug(tag, "on bind success, package name = " + getPackageName()
          + ", intent = " + action);
      String pushMsg = intent.getStringExtra("message");
      // A message in the extra is queued for the subclass; the same binder is returned either way.
      if (pushMsg != null) {
        synchronized (lock) {
          if (!destroyed) {
            final String message = pushMsg;
            handler.post(new Runnable() {
              @Override
              public void run() {
                onPushMessage(message);
              }
            });
          }
          return binder;
        }
      } else {
        return binder;
      }
    }
    // Any other action gets no binder.
    return null;
  }

  class ListenerBinder extends PushListener.Stub {
    @Override
    public void onPushMessage(final String message) throws RemoteException {
      AppLog.debug(tag, "Push:on push message, package name = " + getPackageName());
      checkCaller();
      synchronized (lock) {
        if (!destroyed) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              // Qualified with the outer class because the binder's own onPushMessage has the same
              // signature.
              PushListenerService.this.onPushMessage(message);
            }
          });
        }
      }
    }
  }
}
