/*
 * Symmetric encryption helpers built on the platform Cipher API, with key algorithm and
 * transformation names produced at runtime by helper calls. encrypt and decrypt each do one pass
 * and return null after logging any cipher exception. The chained variants split the key into its
 * first eight bytes and the rest and do three passes, and decryptChained runs the reverse order so
 * it undoes encryptChained.
 */
package speech.sdk;

import cn.com.fmsh.FM_Exception;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CipherHelper {

  private static final Logger3 logger = LoggerFactory.getInstance().getLogger();




  /**
   * Keys longer than eight bytes are cut to their first eight; the result is null if the cipher
   * throws.
   */
  public static byte[] encrypt(byte[] key, byte[] src) {
    if (key != null && key.length > 8) {
      key = ByteUtils.copyOf(key, 8);
    }
    SecretKeySpec sks = new SecretKeySpec(key, ExceptionFormatter.decode("", 5, 6));
    byte[] c = null;
    try {
      Cipher cipher = Cipher.getInstance(FM_Exception.insert(3, 46, ""));
      cipher.init(Cipher.ENCRYPT_MODE, sks);
      c = cipher.doFinal(src);
    } catch (
        NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
            | InvalidKeyException e) {

      logger.error(CipherHelper.class.getName(), ExceptionFormatter.format(e));
    }
    return c;
  }


  /**
   * Unlike encrypt, this uses the key at its full length; the result is null on any cipher
   * exception.
   */
  public static byte[] decrypt(byte[] key, byte[] src) {
    SecretKeySpec sks = new SecretKeySpec(key, ByteUtils.decode("", 60, 25));
    byte[] p = null;
    try {
      Cipher cipher = Cipher.getInstance(MessageText.decode(5, ""));
      cipher.init(Cipher.DECRYPT_MODE, sks);
      p = cipher.doFinal(src);
    } catch (
        NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException
            | InvalidKeyException e) {

      logger.error(CipherHelper.class.getName(), ExceptionFormatter.format(e));
      p = null;
    }
    return p;
  }



  // Encrypt-decrypt-encrypt with the first eight key bytes and the rest of the key.
  public static byte[] encryptChained(byte[] key, byte[] src) {
    // Missing input is logged and gives null without any cipher work.
    if (key == null || src == null) {

      logger.error(CipherHelper.class.getName(), MessageText.decode(6, ""));
      return null;
    }
    // A length that is not a multiple of eight is only logged; processing goes on.
    if (key.length % 8 != 0) {

      logger.error(CipherHelper.class.getName(), ExceptionFormatter.decode("", 3, 6));
    }
    byte[] keyPart1 = ByteUtils.copyOf(key, 8);
    // With a 16-byte key, part one is bytes 0 to 7 and part two is bytes 8 to 15.
    byte[] keyPart2 = ByteUtils.copyOfRange(key, 8, key.length);
    // A step that fails gives null, and so does the whole chain.
    byte[] data1 = encrypt(keyPart1, src);
    byte[] data2 = data1 == null ? null : decrypt(keyPart2, data1);
    byte[] data3 = data2 == null ? null : encrypt(keyPart1, data2);
    return data3;
  }

  // Reverses encryptChained: decrypt-encrypt-decrypt with the same key parts.
  public static byte[] decryptChained(byte[] key, byte[] src) {
    if (key == null || src == null) {

      logger.error(CipherHelper.class.getName(), FM_Exception.insert(280, 16, ""));
      return null;
    }
    if (key.length % 8 != 0) {

      logger.error(CipherHelper.class.getName(), MessageText.decode(2, ""));
    }
    byte[] keyPart1 = ByteUtils.copyOf(key, 8);
    byte[] keyPart2 = ByteUtils.copyOfRange(key, 8, key.length);
    // Null from any step skips the rest and gives null.
    byte[] data1 = decrypt(keyPart1, src);
    byte[] data2 = data1 == null ? null : encrypt(keyPart2, data1);
    byte[] data3 = data2 == null ? null : decrypt(keyPart1, data2);
    return data3;
  }
}
