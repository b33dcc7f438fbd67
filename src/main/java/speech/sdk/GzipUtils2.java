/*
 * In-memory GZIP compression and decompression of byte arrays, plus a string helper. Both
 * directions copy through a 1024-byte buffer into a ByteArrayOutputStream. Instead of throwing,
 * they return null when an I/O or format error occurs. decompress also returns null for null or
 * empty input.
 */
package speech.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GzipUtils2 {

    /**
     * 将字符串压缩成byte数组
     */
    public static byte[] compressString(String str) {
        // getBytes uses the platform default charset, so whoever decodes the decompressed bytes
        // must use the same charset.
        return compress(str.getBytes());

    }

    /**
     * 压缩
     *
     * @param str
     *            需要压缩的字节数组
     * @return 压缩后的字节数组
     */
    public static byte[] compress(byte[] str) {
        // Only IOException is caught. A null array makes the ByteArrayInputStream constructor
        // throw NullPointerException, which propagates to the caller.
        try {
            // 使用默认缓冲区大小创建新的输入流
            ByteArrayInputStream in = new ByteArrayInputStream(str);
            // 创建一个新的 byte 数组输出流
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // 使用默认缓冲区大小创建新的输出流
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            byte[] buffer = new byte[1024];
            int offset = -1;
            while ((offset = in.read(buffer)) != -1) {
                gzip.write(buffer, 0, offset);
            }
            // Closing writes the GZIP trailer. Reading out before this point would return an
            // incomplete stream.
            gzip.close();
            // 将 byte 数组输出流转化为 byte 数组
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解压缩一个压缩过的的 byte 数组
     *
     * @param input
     *            压缩过的字节数组
     * @return 原始字节数组
     */
    public static byte[] decompress(byte[] input) {
        // Empty input gives the same null as a corrupt input, so callers cannot tell the two
        // apart.
        if (input == null || input.length == 0) {
            return null;
        }
        ByteArrayInputStream in = null;
        GZIPInputStream ungzip = null;
        // 3、创建 byte 数组输出流，用于接收到解压后的数据
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // 1、将 byte 数组用输入流包装起来
            in = new ByteArrayInputStream(input);
            // 2、解压缩包装过的输入流
            ungzip = new GZIPInputStream(in);
            // 缓冲区大小
            byte[] buffer = new byte[1024];
            int offset = -1;
            while ((offset = ungzip.read(buffer)) != -1) {
                baos.write(buffer, 0, offset);
            }
            // Closing a ByteArrayOutputStream has no effect, so toByteArray below still works.
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including data without a GZIP header (rejected when the GZIPInputStream
            // is built), yields null.
            return null;
        } finally {
            // Closing the GZIP stream also closes the wrapped ByteArrayInputStream.
            IoUtils.closeQuietly(ungzip);
        }
        return baos.toByteArray();

    }
}
