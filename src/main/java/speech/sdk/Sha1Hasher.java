package speech.sdk;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA1摘要
 */
public class Sha1Hasher {

    private static String toHex(byte[] datum) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < datum.length; i++) {
            for (int j = 1;; j--) {
                // check byte if byte >= 0 and <= 9 then it's an Integer
                // then add 48 to become a number 0..9
                // else check if byte >= 10 and <= 15 then it's a char
                // for chars we have to add 87 to become
                // a..f
                int b = j == 1 ? (datum[i] >>> 4) & 0x0F : datum[i] & 0x0F;
                if (b >= 0 && b <= 9) {
                    sb.append((char) (b + 48));
                } else {
                    sb.append((char) (b + 87));
                }
                if (j <= 0) {
                    break;
                }
            }
        }
        return sb.toString();
    }

    public static String sha1Hex(String str) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(str.getBytes("iso-8859-1"), 0, str.length());
        byte[] datum = digest.digest();
        return toHex(datum);
    }
}
