/*
 * Turns a password into whatever FileHasher.hash returns for it. Null or empty input gives an
 * empty string.
 */
package speech.sdk;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class PasswordHelper {

    public static String encrypt(String password) {
        String encryptedPwd = "";
        if (!TextUtils.isEmpty(password)) {
            try {
                encryptedPwd = FileHasher.hash(password);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                // Hashing failures are only printed, so callers receive an empty string instead of
                // an exception.
                e.printStackTrace();
            }
        }
        return encryptedPwd;
    }
}
