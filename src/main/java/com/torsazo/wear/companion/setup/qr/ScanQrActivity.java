/*
 * Runs a setup flow that shows a QR view-finder page and can switch to a settings page, swapping
 * fragments in one container by key. The UI is built in onCreate only if camera permission is
 * already held; otherwise onStart opens a permission screen, and a RESULT_OK reply in
 * onActivityResult builds it then. While the activity is started, a Bluetooth state receiver shows
 * a dialog asking to turn Bluetooth on when it goes off and hides it when it comes on. Fragments
 * share SettingsInfo through the getter and setter, can set a background bitmap and can ask
 * whether logout is allowed.
 */
package com.torsazo.wear.companion.setup.qr;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.torsazo.companion.R;
import com.torsazo.companion.base.perms.PermissionActivity;
import com.torsazo.wear.companion.setup.settings.SettingsFragment;
import com.torsazo.wear.settings.SettingsInfo;

import java.util.HashMap;
import java.util.Map;

import speech.sdk.AccountSyncPrefs;
import speech.sdk.BaseActivity;
import speech.sdk.ConfirmDialog;
import speech.sdk.Logger;
import speech.sdk.Logger2;
import speech.sdk.PermissionUtils;

public class ScanQrActivity extends BaseActivity {
  private static final String TAG = "ScanQrActivity";

  public static final String KEY_VIEW_FINDER = "key_view_finder";
  public static final String KEY_SETTINGS = "key_settings";

  public static final String CAN_LOGOUT = "logout";

  /**
   * A result with this request code and RESULT_CODE_OK makes onActivityResult move to the settings
   * page.
   */
  public static final int SET_UP_REQUEST_CODE = 99;
  public static final int RESULT_CODE_OK = 100;

  private static final String[] MUST_PERMISSIONS = { Manifest.permission.CAMERA };
  private static final int REQUEST_CODE_MUST_PERM_REQUEST = 1;

  private SettingsInfo mSettingsInfo;

  private boolean mCanLogout = true;

  /**
   * Created only in initUi, so switchFragmentByKey must not run before initUi.
   */
  private Map<String, Class<? extends Fragment>> mFragments;

  private static final IntentFilter BLUETOOTH_ACTIVATED_FILTER = new IntentFilter(
      BluetoothAdapter.ACTION_STATE_CHANGED);

  private ConfirmDialog mBtDialog;

  /**
   * Last key passed to switchFragmentByKey, set before the fragment is created; onKeyDown reads it
   * to block back on the settings page.
   */
  private String mCurrentKey;

  private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

    @Override public void onReceive(Context context, Intent intent) {
      // A missing extra counts as STATE_OFF and shows the dialog; TURNING_ON and TURNING_OFF
      // change nothing.
      int code = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
          BluetoothAdapter.STATE_OFF);
      if (code == BluetoothAdapter.STATE_OFF) {
        showOpenBtnDialog();
      } else if (code == BluetoothAdapter.STATE_ON) {
        closeBtnDialog();
      }
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_scan_qr);

    // Without camera permission nothing is built here; the permission screen started from onStart
    // leads to initUi through onActivityResult.
    if (PermissionUtils.checkPermission(this, Manifest.permission.CAMERA)) {
      initUi();
      AccountSyncPrefs.init(getApplicationContext());
    }
  }

  private void initUi() {
    hideToolBar();

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // An absent extra means logout is allowed.
    mCanLogout = getIntent().getBooleanExtra(CAN_LOGOUT, true);
    mFragments = new HashMap<>();
    mFragments.put(KEY_VIEW_FINDER, ViewFinderFragment.class);
    mFragments.put(KEY_SETTINGS, SettingsFragment.class);
    switchFragmentByKey(KEY_VIEW_FINDER);
  }

  public void setBgBmp(Bitmap bmp) {
    if (bmp != null) {
      findViewById(R.id.root).setBackground(new BitmapDrawable(getResources(), bmp));
    }
  }

  public void setSettingsInfo(SettingsInfo settingsInfo) {
    mSettingsInfo = settingsInfo;
  }

  public SettingsInfo getSettingsInfo() {
    return mSettingsInfo;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Logger2.d(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = "
        + resultCode);
    if (SET_UP_REQUEST_CODE == requestCode && RESULT_CODE_OK == resultCode) {
      switchFragmentByKey(KEY_SETTINGS);
    } else if (requestCode == REQUEST_CODE_MUST_PERM_REQUEST && resultCode == RESULT_OK) {
      initUi();
      AccountSyncPrefs.init(getApplicationContext());
    }
  }

  @Override public void onStart() {
    super.onStart();
    checkBluetooth();
    // Registered in onStart and unregistered in onStop, so each register has a matching
    // unregister.
    registerReceiver(mBroadcastReceiver, BLUETOOTH_ACTIVATED_FILTER);

    checkMustPermissions();
  }

  private void checkMustPermissions() {
    // Below Android M the permission is granted at install time, so no permission screen is
    // started.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
        !PermissionUtils.checkPermissions(this, MUST_PERMISSIONS)) {

      String rationale;
      // Debug builds show a different rationale text; the same text is passed for both rationale
      // arguments.
      if (Logger.isDebug()) {
        rationale = getString(R.string.main_permission_denied_rationale_debug);
      } else {
        rationale = getString(R.string.main_permission_denied_rationale);
      }
      PermissionActivity.startPermissionForResult(this,
          REQUEST_CODE_MUST_PERM_REQUEST,
          MUST_PERMISSIONS,
          rationale, rationale);
    }
  }

  @Override public void onStop() {
    super.onStop();
    unregisterReceiver(mBroadcastReceiver);
  }

  @Override public void onDestroy() {
    // Clears the keep-screen-on flag that initUi adds.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onDestroy();
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key is swallowed while the settings page is shown.
    if (keyCode == KeyEvent.KEYCODE_BACK && KEY_SETTINGS.equals(mCurrentKey)) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public boolean canLogout() {
    return mCanLogout;
  }

  public void switchFragmentByKey(String key) {
    Logger2.d(TAG, "switchFragmentByKey:" + key);
    mCurrentKey = key;
    Class<? extends Fragment> cls = mFragments.get(key);
    Fragment fragment;
    try {
      // Fragments are built by reflection, so each registered class needs a public no-argument
      // constructor; reflective failures are rethrown as unchecked exceptions.
      fragment = cls.newInstance();
    } catch (InstantiationException e) {
      throw new RuntimeException(e);

    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
    if (fragment == null) {
      return;
    }
    switchFragment(fragment);
  }

  private void switchFragment(Fragment fragment) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_container, fragment);
    // Switches after the first go on the back stack, so back returns to the previous page.
    if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
      transaction.addToBackStack(null);
    }
    // Allowing state loss lets the switch happen after state is saved, as can occur from
    // onActivityResult, at the risk of the change being dropped if the activity is recreated.
    transaction.commitAllowingStateLoss();
  }

  private void checkBluetooth() {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // A device with no Bluetooth adapter is sent to BluetoothStateActivity with state 0, and this
    // activity finishes.
    if (null == bluetoothAdapter) {
      Intent intent = new Intent(this, BluetoothStateActivity.class);
      intent.putExtra("state", 0);
      startActivity(intent);
      finish();
      return;
    }
    if (!bluetoothAdapter.isEnabled()) {
      showOpenBtnDialog();
    } else {
      closeBtnDialog();
    }
  }

  private void showOpenBtnDialog() {
    // Keeps a single dialog, so repeated STATE_OFF broadcasts do not stack dialogs.
    if (mBtDialog != null && mBtDialog.isShowing()) {
      return;
    }

    mBtDialog = new ConfirmDialog(this);
    mBtDialog.setTitle(R.string.bluetooth_disable);
    mBtDialog.setMessage(this.getString(R.string.bluetooth_open));
    mBtDialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
      @Override public void onSubmit() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
            .getDefaultAdapter();
        // Once enabled, the STATE_ON broadcast reaches the receiver, which dismisses the dialog
        // through closeBtnDialog.
        bluetoothAdapter.enable();
      }

      @Override public void onCancel() {
      }
    });
    mBtDialog.show();
  }

  private void closeBtnDialog() {
    if (mBtDialog != null && mBtDialog.isShowing()) {
      mBtDialog.dismiss();
    }
  }
}
