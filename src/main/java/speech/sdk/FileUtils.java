/*
 * Blocking file helpers: read a whole file into memory, overwrite a file with bytes, copy one file
 * to another through channels, and delete a file or a directory tree. The read and write helpers
 * print the stack trace on failure, and the read helper also returns null. copyFile lets
 * IOException reach the caller.
 */
package speech.sdk;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

    public static byte[] readAllBytes(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        FileInputStream fileInputStream = null;
        // The buffer is sized from file.length() before the file is opened and filled by one read
        // call. An empty file yields an empty array, because reading into a zero-length buffer
        // returns 0 rather than -1.
        byte[] bytes = new byte[(int) file.length()];
        try {
            fileInputStream = new FileInputStream(file);
            int readLength = fileInputStream.read(bytes);
            if (readLength == -1) {
                DebugLogger.debug("FileUtils", "EOF reached while trying to read the whole file");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bytes;
    }

    public static void writeBytes(byte[] bytes, String path) {
        File file = new File(path);
        FileOutputStream fos = null;
        try {
            // Truncates any existing file. Failures are printed, never thrown.
            fos = new FileOutputStream(file);
            fos.write(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = null, outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // Copies from position 0 up to the source's size. The FileOutputStream has already
            // created or truncated the destination.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }

            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    public static void deleteRecursively(@NonNull File f) {
        if (!f.exists()) {
            return;
        }

        // Children are removed first because a directory must be empty before delete succeeds. A
        // null listing is skipped, and the results of delete are ignored.
        if (f.isDirectory()) {
            File[] fileArray = f.listFiles();
            if (fileArray != null) {
                for (File file : fileArray) {
                    deleteRecursively(file);
                }
            }
        }

        f.delete();
    }
}
