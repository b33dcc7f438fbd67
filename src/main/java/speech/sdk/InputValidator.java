package speech.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.torsazo.companion.R;
import com.torsazo.companion.account.home.AccountHomeActivity;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account pages' checks of what the user types (phone, email, password, captcha), and their
 * launchers: the login screen and the avatar's picker and cropper.
 */
public class InputValidator {
    private static final Pattern PHONE = Pattern.compile("^\\+?\\d{7,15}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern CAPTCHA = Pattern.compile("\\b(\\d{4,6})\\b");
    public static final int PASSWORD_MIN = 6;
    public static final int PASSWORD_MAX = 16;

    public static boolean isPhone(String account) {
        return account != null && PHONE.matcher(account).matches();
    }

    public static boolean isPhoneValid(String phone) {
        return isPhone(phone);
    }

    public static boolean isEmail(String account) {
        return account != null && EMAIL.matcher(account).matches();
    }

    public static boolean isCaptchaValid(String captcha) {
        return captcha != null && captcha.matches("\\d{4,6}");
    }

    /** The first 4 to 6 digit code in an SMS, or null. */
    public static String extractCaptcha(String message) {
        if (message == null) {
            return null;
        }
        Matcher matcher = CAPTCHA.matcher(message);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Why a password can't be used, or null when it can. */
    public static String validatePassword(Context context, String password) {
        if (TextUtils.isEmpty(password)) {
            return context.getString(R.string.tips_password_empty);
        }
        if (password.length() < PASSWORD_MIN || password.length() > PASSWORD_MAX) {
            return context.getString(R.string.tips_password_length, PASSWORD_MIN, PASSWORD_MAX);
        }
        return null;
    }

    public static String getAccountId() {
        return AccountPrefsStore.getAccountId();
    }

    /**
     * Opens the account screen on the page of key ("key_login"...); once the user has logged in,
     * followIntent (may be null) is started.
     */
    public static void startLogin(Context context, String key, Intent followIntent) {
        Intent intent = new Intent(context, AccountHomeActivity.class);
        intent.putExtra(AccountIntents.EXTRA_KEY, key);
        intent.putExtra(AccountHomeActivity.EXTRA_FOLLOW_INTENT, followIntent);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens a screen showing a fragment of fragmentClass with args; colorRes tints the status bar. */
    public static void startFragment(Activity activity, Class<? extends Fragment> fragmentClass,
            int colorRes, Bundle args) {
        Intent intent = new Intent(activity, FragmentHostActivity.class);
        intent.putExtra(FragmentHostActivity.EXTRA_FRAGMENT, fragmentClass.getName());
        intent.putExtra(FragmentHostActivity.EXTRA_COLOR, colorRes);
        intent.putExtra(FragmentHostActivity.EXTRA_ARGS, args);
        activity.startActivity(intent);
    }

    public static void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /** Where the cropper writes its picture. */
    public static File getCropFile(Context context) {
        return new File(context.getExternalCacheDir(), "crop.jpg");
    }

    /** Crops the picked image (data) to width x height into getCropFile; returns that file's Uri. */
    public static Uri startCrop(Activity activity, int requestCode, Intent data, int width,
            int height) {
        Uri output = Uri.fromFile(getCropFile(activity));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data.getData(), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        activity.startActivityForResult(intent, requestCode);
        return output;
    }
}
