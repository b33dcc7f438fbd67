/*
 * RSA encryption and decryption of byte arrays of any length, with the key built from raw modulus
 * and exponent bytes. The two public methods check their inputs, build a key through KeyFactory
 * and hand it to doCipher. doCipher cuts the input into blocks, runs each block through one
 * Cipher, joins the outputs and strips leading zero bytes. blockPrefix only chooses between two
 * cipher transformation names. The checked exceptions caught here are logged rather than thrown.
 */
package speech.sdk;

import cn.com.fmsh.FM_Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher {

    private static Logger3 logger = LoggerFactory.getInstance().getLogger();

    /**
     * Returns null when a caught exception occurs; otherwise it returns the joined block outputs
     * with leading zeros removed.
     */
    private static byte[] doCipher(int mode, Key key, byte[] input, boolean blockPrefix) {
        byte[] result = null;
        try {
            Cipher cipher = Cipher.getInstance(
                blockPrefix
                    ? TextDecoder.decode("", 106)
                    : FM_Exception.insert(3, 59, ""));
            cipher.init(mode, key);

            int step = 0;
            int maxLen = 0;
            // The block sizes fit a 128-byte (1024-bit) modulus and are not derived from the key.
            if (mode == Cipher.DECRYPT_MODE) {
                step = 128;    // 对1024bit数据解密时，每次处理128字节的输入
                maxLen = 128;
            }
            if (mode == Cipher.ENCRYPT_MODE) {
                step = 128 - 11;    // 对1024bit数据加密时，每次处理117字节的输入
                maxLen = 117;
            }

            int inputLen = input.length;
            int offset = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Example: encrypting 300 bytes runs doFinal on 117, 117 and 66 bytes, and each RSA
            // block output is 128 bytes, giving 384 bytes; decrypting 256 bytes runs two 128-byte
            // blocks.
            while (inputLen - offset > 0) {
                byte[] cache;
                // Only input longer than maxLen is cut at step bytes; the rest, at most maxLen
                // bytes, goes into one final call, so a short input needs a single doFinal.
                if (inputLen - offset > maxLen) {
                    cache = cipher.doFinal(input, offset, step);
                } else {
                    cache = cipher.doFinal(input, offset, inputLen - offset);
                }
                out.write(cache, 0, cache.length);
                // offset may pass inputLen after the last block, which ends the loop.
                offset += step;
            }

            result = out.toByteArray();
            out.close();
        } catch (NoSuchAlgorithmException e) {
            logger.error(RsaCipher.class.getName(), TextDecoder.decode("", 368));
            logger.error(RsaCipher.class.getName(), ExceptionFormatter.format(e));
        } catch (NoSuchPaddingException e) {
            logger.error(RsaCipher.class.getName(), ByteUtils.decode("", 4, 80));
            logger.error(RsaCipher.class.getName(), ExceptionFormatter.format(e));
        } catch (InvalidKeyException e) {
            logger.error(RsaCipher.class.getName(), MessageText.decode(2, ""));
            logger.error(RsaCipher.class.getName(), ExceptionFormatter.format(e));
        } catch (IllegalBlockSizeException e) {
            logger.error(RsaCipher.class.getName(), ErrorText.decode("", 5, 114));
            logger.error(RsaCipher.class.getName(), ExceptionFormatter.format(e));
        } catch (BadPaddingException e) {
            logger.error(RsaCipher.class.getName(), FM_Exception.insert(3, 30, ""));
            logger.error(RsaCipher.class.getName(), ExceptionFormatter.format(e));
        } catch (IOException e) {
            logger.error(RsaCipher.class.getName(), ExceptionFormatter.decode("", 214, 94));
            logger.error(RsaCipher.class.getName(), ExceptionFormatter.format(e));
        }

        // Strip leading zero bytes from the output
        if (result != null) {
            int start = 0;
            int stop = result.length;
            // start stays 0 when every byte is zero, so an all-zero result is kept whole. Example:
            // {0, 0, 5, 7} becomes {5, 7}; only zeros before the first non-zero byte are removed.
            for (int dx = 0; dx < result.length; dx++) {
                if (result[dx] != 0) {
                    start = dx;
                    break;
                }
            }
            result = ByteUtils.copyOfRange(result, start, stop);
        }
        return result;
    }


    public static byte[] decryptWithPrivateKey(
        byte[] modules,
        byte[] privateExponent,
        byte[] data,
        boolean blockPrefix) {
        // A null or empty modulus, exponent or data array returns null before any key is built.
        if (modules == null || modules.length < 1 ||
            privateExponent == null || privateExponent.length < 1 ||
            data == null || data.length < 1)
            return null;

        // Signum 1 reads each array as an unsigned big-endian magnitude, so a first byte of 0x80
        // or more does not make the number negative.
        BigInteger n = new BigInteger(1/* positive */, modules);
        BigInteger pe = new BigInteger(1/* positive */, privateExponent);
        RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(n, pe);
        PrivateKey key = null;

        // A key factory failure is only logged; key then stays null and is still passed to
        // doCipher.
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(ExceptionFormatter.decode("", 3, 90));
            key = keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            logger.error(RsaCipher.class.getName(), FM_Exception.insert(4, 105, ""));
            logger.error(RsaCipher.class.getName(), ExceptionFormatter.format(e));
        } catch (InvalidKeySpecException e) {
            logger.error(RsaCipher.class.getName(), ByteUtils.decode("", 1, 111));
            logger.error(RsaCipher.class.getName(), ExceptionFormatter.format(e));
        }

        byte[] result = doCipher(Cipher.DECRYPT_MODE, key, data, blockPrefix);
        return result;
    }

    public static byte[] encryptWithPublicKey(
        byte[] modules,
        byte[] publicExponent,
        byte[] data,
        boolean blockPrefix) {
        // Same input checks and key building as decryptWithPrivateKey, but with a public key spec
        // and ENCRYPT_MODE.
        if (modules == null || modules.length < 1 ||
            publicExponent == null || publicExponent.length < 1 ||
            data == null || data.length < 1)
            return null;

        BigInteger n = new BigInteger(1/* positive */, modules);
        BigInteger pe = new BigInteger(1/* positive */, publicExponent);
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(n, pe);
        PublicKey key = null;

        try {
            KeyFactory keyFactory = KeyFactory.getInstance(ErrorTextB.decode("", 5));
            key = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            logger.error(RsaCipher.class.getName(), MessageText.decode(3, ""));
            logger.error(RsaCipher.class.getName(), ExceptionFormatter.format(e));
        } catch (InvalidKeySpecException e) {
            logger.error(RsaCipher.class.getName(), ErrorText.decode("", 2, 38));
            logger.error(RsaCipher.class.getName(), ExceptionFormatter.format(e));
        }

        byte[] result = doCipher(Cipher.ENCRYPT_MODE, key, data, blockPrefix);
        return result;
    }
}
