/*
 * Push service endpoint for one package, created by PushServiceBroker. It keeps that package's
 * registered PushListener binders and fans each pushed message out to all of them, and
 * ListenerDeathRecipient drops listeners whose process dies. It records subscription state for the
 * package through PushUserManager. On startPush it saves the device type and starts tracking, the
 * message hub and the device info uploader. Each remote entry point clears the calling identity
 * for its duration and reports the outcome through PushCallback instead of throwing.
 */
package speech.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.torsazo.android.common.api.Status;
import com.torsazo.android.push.PushApi;
import com.torsazo.android.push.PushUserManager;
import com.torsazo.android.push.internal.PushConfig;
import com.torsazo.android.track.MmsTracker;
import com.torsazo.mqtt.messagehub.IMessageHub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushServiceStub extends PushService2.Stub {
  private final Context context;

  private final String packageName;

  /**
   * Keyed by the listener's binder, so the same remote object registered twice maps to one entry.
   * The map is concurrent so pushMessage can iterate while registrations and death notices change
   * it.
   */
  private final Map<IBinder, ListenerDeathRecipient> listeners = 
      new ConcurrentHashMap<IBinder, ListenerDeathRecipient>();

  /**
   * Reads the value that saveDeviceType wrote; UNKNOWN is returned when none was saved, and
   * valueOf throws on a stored name that is not in the enum.
   */
  public static PushApi.DeviceType getDeviceType(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("push_config",
        Context.MODE_PRIVATE);
    return PushApi.DeviceType.valueOf(prefs.getString("device_type",
        PushApi.DeviceType.UNKNOWN.name()));
  }

  public void pushMessage(String message) {
    // Delivers to each listener in turn; a RemoteException from one listener is logged and the
    // loop goes on to the rest.
    for (IBinder binder : listeners.keySet()) {
      try {
        PushListener listener = PushListener.Stub.asInterface(binder);
        listener.onPushMessage(message);
        AppLog.debug("PushServiceStub", "Push:Pushing to listener pakcageName:"
            + packageName + " listener:" + listener);
      } catch (RemoteException e) {
        AppLog.error("PushServiceStub", "Push: push failed, packageName:"
            + packageName, e);
      }
    }
  }

  public PushServiceStub(Context context, String packageName) {
    this.context = context;
    this.packageName = packageName;
  }

  @Override
  public void registerListener(PushCallback callback, PushListener listener)
      throws RemoteException {
    AppLog.debug("PushServiceStub", "addListener called");
    // Calls made here run as this process rather than as the remote caller. The identity is
    // restored in finally so later code on this binder thread sees the caller again.
    long identity = Binder.clearCallingIdentity();
    try {
      IBinder binder = listener.asBinder();
      ListenerDeathRecipient recipient = new ListenerDeathRecipient(binder);
      // putIfAbsent makes the check and the insert atomic, so two concurrent registrations of one
      // binder cannot both link a death recipient.
      ListenerDeathRecipient oldEntry =
          ((ConcurrentHashMap<IBinder, ListenerDeathRecipient>) listeners)
              .putIfAbsent(binder, recipient);
      if (oldEntry == null) {
        try {
          AppLog.debug("PushServiceStub", "addListener success");
          // linkToDeath throws RemoteException if the listener's process is already dead; the
          // entry just added is then removed and an internal error is reported.
          binder.linkToDeath(recipient, 0);
          callback.onResult(Status.ST_SUCCESS);
        } catch (RemoteException e) {
          AppLog.error("PushServiceStub", "addListener error for "
              + listener, e);
          listeners.remove(binder);
          callback.onResult(Status.ST_INTERNAL_ERROR);
        }
      } else {
        // A binder that is already registered is answered with status 4001 and left as it is.
        callback.onResult(new Status(4001));
      }
    } catch (Exception e) {
      AppLog.debug("PushServiceStub", "addListener error", e);
      callback.onResult(Status.ST_INTERNAL_ERROR);
    } finally {
      Binder.restoreCallingIdentity(identity);
    }
  }

  @Override
  public void unregisterListener(PushCallback callback, PushListener listener)
      throws RemoteException {
    AppLog.debug("PushServiceStub", "removeListener called");
    long identity = Binder.clearCallingIdentity();
    try {
      IBinder binder = listener.asBinder();
      ListenerDeathRecipient recipient = listeners.remove(binder);
      if (recipient != null) {
        binder.unlinkToDeath(recipient, 0);
      }
      callback.onResult(Status.ST_SUCCESS);
    } catch (Exception e) {
      AppLog.debug("PushServiceStub", "removeListener error", e);
      callback.onResult(Status.ST_INTERNAL_ERROR);
    } finally {
      Binder.restoreCallingIdentity(identity);
    }
  }

  @Override
  public void subscribeTopic(PushCallback callback, String name)
      throws RemoteException {
    long identity = Binder.clearCallingIdentity();
    try {
      // An empty name makes registerUser return without any change, yet the caller still gets
      // ST_SUCCESS.
      registerUser(name);
      callback.onResult(Status.ST_SUCCESS);
    } catch (Exception e) {
      AppLog.debug("PushServiceStub", "register user failed,package:" + packageName
          + " name:" + name, e);
      callback.onResult(Status.ST_INTERNAL_ERROR);
    } finally {
      Binder.restoreCallingIdentity(identity);
    }
  }

  @Override
  public void startPush(PushCallback callback, PushConfig config)
      throws RemoteException {
    long identity = Binder.clearCallingIdentity();
    try {
      // An exception stops the remaining steps, so earlier ones stay done while the caller gets
      // ST_INTERNAL_ERROR.
      saveDeviceType(config.getDeviceType());
      MmsTracker.getInstance().init(context);
      // Watch device types select the hub's WATCH mode; all others select PHONE.
      MessageHubHolder.getMessageHub().init(context,
          config.getDeviceType().isWatchDevice() ?
              IMessageHub.DeviceType.WATCH : IMessageHub.DeviceType.PHONE);
      MessageHubHolder.getMessageHub().setUseAlarm("PushFeature", false);
      DeviceInfoUploader.getInstance().start(context, config.getDeviceType());
      callback.onResult(Status.ST_SUCCESS);
    } catch (Exception e) {
      AppLog.debug("PushServiceStub", "setConfig failed", e);
      callback.onResult(Status.ST_INTERNAL_ERROR);
    } finally {
      Binder.restoreCallingIdentity(identity);
    }
  }

  private void saveDeviceType(PushApi.DeviceType deviceType) {
    SharedPreferences preferences = context.getSharedPreferences("push_config",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("device_type", deviceType.name());
    // apply updates the in-memory preferences at once and writes to disk in the background.
    editor.apply();
  }

  /**
   * Keeps one user per package. A new package is added as REGISTER_OFFLINE. A changed name
   * replaces the old one and resets the state to REGISTER_OFFLINE. The same name moves an
   * unregistered state back to REGISTER_OFFLINE and leaves registered states alone. Example: user
   * a in UNREGISTER_ONLINE subscribing again as a becomes REGISTER_OFFLINE.
   */
  private void registerUser(String userName) {
    if (TextUtils.isEmpty(userName)) {
      Logger.debug("PushServiceStub", "register, empty name");
      return;
    }

    PushUserManager userManager = PushUserManager.getInstance(context);
    PushUser user = userManager.findByPackageName(packageName);
    if (user == null) {
      user = new PushUser();
      user.setPackageName(packageName);
      user.setUserName(userName);
      user.setState(PushUserManager.State.REGISTER_OFFLINE);
      userManager.addUser(user);
      Logger.debug("PushServiceStub", "register, new user:" + user);
      return;
    } else if (!userName.equals(user.getUserName())) {
      user.setUserName(userName);
      user.setState(PushUserManager.State.REGISTER_OFFLINE);
      userManager.updateUser(user);
      Logger.debug("PushServiceStub", "register, username changes:" + user);
      return;
    } else {
      switch (user.getState()) {
      case REGISTER_ONLINE:
      case REGISTER_OFFLINE:
        Logger.debug("PushServiceStub", "register, do nothing, user:" + user);
        return;
      case UNREGISTER_ONLINE:
      case UNREGISTER_OFFLINE:
        Logger.debug("PushServiceStub", "register, change user state:" + user);
        user.setState(PushUserManager.State.REGISTER_OFFLINE);
        userManager.updateUser(user);
        return;
      }
    }
  }

  @Override
  public void stopPush(PushCallback callback) throws RemoteException {
    long identity = Binder.clearCallingIdentity();
    try {
      unregisterUser();
      callback.onResult(Status.ST_SUCCESS);
    } catch (Exception e) {
      AppLog.debug("PushServiceStub", "unregister user failed,package:"
          + packageName, e);
      callback.onResult(Status.ST_INTERNAL_ERROR);
    } finally {
      Binder.restoreCallingIdentity(identity);
    }
  }

  /**
   * Marks the package's user UNREGISTER_OFFLINE unless the user is missing or already in an
   * unregister state; the record is kept, not deleted.
   */
  private void unregisterUser() {
    PushUserManager userManager = PushUserManager.getInstance(context);
    PushUser user = userManager.findByPackageName(packageName);
    if (user == null) {
      return;
    } else if (PushUserManager.State.UNREGISTER_OFFLINE == user.getState()
        || PushUserManager.State.UNREGISTER_ONLINE == user.getState()) {
      return;
    } else {
      user.setState(PushUserManager.State.UNREGISTER_OFFLINE);
      userManager.updateUser(user);
      return;
    }
  }

  class ListenerDeathRecipient implements DeathRecipient {
    private final IBinder binder;

    public ListenerDeathRecipient(IBinder binder) {
      this.binder = binder;
    }

    @Override
    public void binderDied() {
      // Unlinks and forgets the dead listener so pushMessage no longer tries to reach it.
      binder.unlinkToDeath(this, 0);
      listeners.remove(binder);
    }
  }
}
