/*
 * Hosts the sign-in pages. Welcome, login, sign-up and password-reset fragments are looked up by
 * string key and placed in one container, and every placement goes on the back stack. Other
 * fragments drive it through the FragmentNavigator and AccountHost callbacks; navigateTo and
 * openIntent both end in loadFragment. Once a session id exists the activity closes itself on
 * start, and onAccountReady launches an intent the caller packed into the starting intent, if one
 * is there. It also keeps a weakly referenced bitmap and a metadata retriever that is released on
 * destroy.
 */
package com.torsazo.companion.account.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.torsazo.companion.AppInitializer;
import com.torsazo.companion.R;
import com.torsazo.companion.account.ProfileEntryActivity;
import com.torsazo.companion.view.FullScreenVideoView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import speech.sdk.AccountHost;
import speech.sdk.AccountIntents;
import speech.sdk.AccountPrefs;
import speech.sdk.BaseActivity;
import mms.FragmentNavigator;
import mms.LoginFragment;
import speech.sdk.Logger;
import mms.ResetPasswordFragment;
import mms.SignUpFragment;
import mms.WelcomeFragment;

public class AccountHomeActivity extends BaseActivity implements FragmentNavigator, AccountHost {
    /** The intent started once the user has logged in (InputValidator.startLogin). */
    public static final String EXTRA_FOLLOW_INTENT = "follow_intent";

  private FullScreenVideoView videoView;

  /**
   * Key-to-class table filled in onCreate. Two keys lead to WelcomeFragment, and the root page is
   * loaded under key_login_signup_nav.
   */
  private Map<String, Class<? extends Fragment>> fragmentMap;
  private AccountPrefs accountSession;
  private boolean isFirstLaunch = true;
  private MediaMetadataRetriever retriever;
  /**
   * Weak reference, so the bitmap can be reclaimed, after which getBitmap returns null.
   */
  private WeakReference<Bitmap> bitmapRef;
  private ImageView imageView;

  /**
   * Picks the target by session: with a null or empty session id the account pages open, otherwise
   * the profile screen.
   */
  public static void start(Activity activity) {
    Intent intent;
    if (TextUtils.isEmpty(AccountPrefs.getInstance(activity).getSessionId())) {
      intent = new Intent(activity, AccountHomeActivity.class);
    } else {
      intent = new Intent(activity, ProfileEntryActivity.class);
    }
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppInitializer.getInstance(getApplicationContext()).initVolley();
    setContentView(R.layout.activity_account_home);
    hideToolBar();
    fragmentMap = new HashMap<>();
    accountSession = AccountPrefs.getInstance(getApplicationContext());
    fragmentMap.put("key_welcome", WelcomeFragment.class);
    fragmentMap.put("key_login", LoginFragment.class);
    fragmentMap.put("key_login_signup_nav", WelcomeFragment.class);
    fragmentMap.put("key_sign_up", SignUpFragment.class);
    fragmentMap.put("key_reset_password", ResetPasswordFragment.class);
    videoView = (FullScreenVideoView) findViewById(R.id.videoView);
    retriever = new MediaMetadataRetriever();
    // The root page is loaded first, so any page named in the intent is stacked on top of it and
    // Back returns to it.
    loadFragment("key_login_signup_nav", null);
    // A caller may name the page to open over it (InputValidator.startLogin).
    if (getIntent().hasExtra(AccountIntents.EXTRA_KEY)) {
      openIntent(getIntent());
    }
    imageView = (ImageView) findViewById(R.id.img);
  }

  @Override
  public void onResume() {
    super.onResume();
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start, so once a session id has been stored, for example by logging in, the
    // next start closes the account pages.
    if (!TextUtils.isEmpty(accountSession.getSessionId())) {
      finish();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (retriever != null) {
      try {
        retriever.release();
      } catch (Exception e) {
        Log.w("retriever", "release failed", e);
      }
      retriever = null;
    }
    super.onDestroy();
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  private void loadFragment(String key, Bundle args) {
    // Reflective creation needs each mapped fragment to have an accessible no-argument
    // constructor; failures are rethrown unchecked.
    Class<? extends Fragment> clazz = fragmentMap.get(key);
    Fragment fragment = null;
    try {
      fragment = clazz.newInstance();
    } catch (InstantiationException | IllegalAccessException e) {
      throw new RuntimeException(e);
    }
    if (fragment != null) {
      // When given, args become the fragment's arguments; openIntent passes all intent extras,
      // including the key itself.
      if (args != null) {
        fragment.setArguments(args);
      }
      showFragment(fragment);
    }
  }

  @Override
  public void showFragment(Fragment fragment) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // Login, sign-up and reset pages, and any page going into an empty container, are added on top
    // so the page beneath stays in place; other pages replace the current one. Both paths push the
    // transaction on the back stack.
    if (fragment instanceof LoginFragment ||
        fragment instanceof SignUpFragment ||
        fragment instanceof ResetPasswordFragment ||
        getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
      transaction.add(R.id.fragment_container, fragment);
    } else {
      transaction.replace(R.id.fragment_container, fragment);
    }
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    transaction.addToBackStack(null);
    transaction.commit();
  }

  @Override
  public void onBackToRoot() {
  }

  @Override
  public void openIntent(Intent intent) {
    loadFragment(intent.getStringExtra(AccountIntents.EXTRA_KEY), intent.getExtras());
  }

  @Override
  public void onAccountReady() {
    // The follow-up intent is optional; without it nothing is launched and the activity stays as
    // it is.
    Intent follow = getIntent().getParcelableExtra(EXTRA_FOLLOW_INTENT);
    if (follow != null) {
      startActivity(follow);
    }
  }

  @Override
  public void navigateTo(String key, Bundle args) {
    loadFragment(key, args);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwards the result to whichever fragment currently sits in the container.
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

    if (fragment != null) {
      fragment.onActivityResult(requestCode, resultCode, data);
    } else {
      Log.i("fragment", "can not find 2131755202");
    }
  }

  @Override
  public void onBackPressed() {
    Logger.debug("=====onBackPressed======" + getSupportFragmentManager().getBackStackEntryCount());
    // The root page counts as one back-stack entry, so with one entry Back closes the activity
    // instead of leaving an empty container. Example: root gives 1, opening login gives 2, Back
    // pops to 1, and Back again finishes.
    if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
      getSupportFragmentManager().popBackStack();
    } else {
      finish();
    }
  }

  public void setBitmap(Bitmap bitmap) {
    bitmapRef = new WeakReference<>(bitmap);
  }

  public Bitmap getBitmap() {
    return bitmapRef != null ? bitmapRef.get() : null;
  }
}
