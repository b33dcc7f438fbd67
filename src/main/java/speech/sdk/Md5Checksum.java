/*
 * Computes MD5 checksums of files or input streams and renders them as lowercase hex. Both public
 * entry points go through digestStream, which reads in 1 KB chunks, closes the stream and returns
 * null on any failure. toHex passes that null through.
 */
package speech.sdk;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 各类的使用方法:
 * <p/>
 * 取文件的MD5
 * String result = getFileMd5(path);
 * <p/>
 * 取流的md5
 * String result = getStreamMd5(is);
 */
public class Md5Checksum {

    private static String TAG = "MD5Checksum";

    private static byte[] digestFile(String filePath) {
        try {
            // The stream opened here is closed by the finally block in digestStream.
            InputStream fis = new FileInputStream(filePath);
            return digestStream(fis);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Takes ownership of the stream and closes it whether or not the digest succeeds.
     */
    private static byte[] digestStream(InputStream is) {
        if (is == null) {
            return null;
        }

        try {
            byte[] buffer = new byte[1024];
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;
            do {
                numRead = is.read(buffer);
                if (numRead > 0) {
                    complete.update(buffer, 0, numRead);
                }
            } while (numRead != -1);
            return complete.digest();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * 生成文件的md5校验值
     *
     * @param filePath 文件的路径
     * @return 返回十六进制的md5字符串
     */
    public static String getFileMd5(String filePath) {
        byte[] result = digestFile(filePath);
        return toHex(result);
    }

    /**
     * 生成流的md5校验值
     *
     * @param is 输入流
     * @return 返回十六进制的md5字符串
     */
    public static String getStreamMd5(InputStream is) {
        return toHex(digestStream(is));
    }

    public static String toHex(byte[] buffer) {
        if (buffer == null) {
            return null;
        }

        String s = "";
        String tmp;
        for (int i = 0; i < buffer.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps the leading zero. For
            // example, 0x0A becomes 10a and then 0a, and byte -1 masks to 255, becoming 1ff and
            // then ff.
            tmp = (Integer.toString((buffer[i] & 0xff) + 0x100, 16)).substring(1);
            s = s + tmp;
        }
        return s;
    }
}
