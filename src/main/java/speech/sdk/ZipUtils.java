/*
 * Unpacks a zip archive stored as a raw Android resource into a directory, skipping the work when
 * the directory already holds an identical copy of that archive; also gzips byte arrays in memory.
 * unzipRawResource derives the copy's file name from the resource name and compares MD5 checksums.
 * It then clears the directory, extracts each entry with the private path helpers, and finally
 * writes the archive copy that later calls compare against.
 */
package speech.sdk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Copies the current zip entry's bytes to root/path. read returns -1 at the end of that entry,
     * not of the whole archive, so the stream is left ready for getNextEntry. Parent directories
     * must already exist.
     */
    private static void extractEntry(ZipInputStream in, File root, String path) throws IOException {
        byte[] buffer = new byte[4096];
        BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(new File(root, path)));

        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } finally {
            os.close();
        }
    }

    private static void createDirectory(File root, String path) {
        File directory = new File(root, path);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Returns everything before the last separator, so "maps/en/a.bin" gives "maps/en"; a bare
     * file name gives null.
     */
    private static String parentPath(String path) {
        int index = path.lastIndexOf(File.separatorChar);
        if (index == -1) {
            return null;
        }
        return path.substring(0, index);
    }


    /**
     * Steps back from the end one separator length at a time until the prefix ends with the
     * separator, then returns the rest. For "pkg:raw/grammar" and "/" it stops just after the
     * slash and returns "grammar"; with no separator it reaches 0 and returns the whole string.
     */
    private static String substringAfterLast(String str, String separator) {
        if (separator.length() == 0) {
            return str;
        }
        int pos = str.length();
        while (!str.substring(0, pos).endsWith(separator) && pos > 0) {
            pos = pos - separator.length();
        }
        return str.substring(pos, str.length());
    }

    public static boolean unzipRawResource(Context context, int resId, String root) throws IOException {
        // getResourceName gives package:type/entry, so filename is the entry name alone.
        String filename = substringAfterLast(context.getResources().getResourceName(resId), "/");

        if (!root.endsWith(System.getProperty("file.separator"))) {
            root += System.getProperty("file.separator");
        }

        String fileNameWithPath = root + filename;

        // Skip if the stored copy of the resource is unchanged
        File gramFile = new File(fileNameWithPath);
        if (gramFile.exists()) {
            // Checksums both the packaged resource and the stored copy. A match means the
            // directory already holds this archive's contents, and nothing is done.
            String originalMd5 = Md5Checksum.getStreamMd5(context.getResources().openRawResource(resId));
            String existedMd5 = Md5Checksum.getFileMd5(fileNameWithPath);
            Log.i("[SpeechSDK]ZipUtils", existedMd5 + " " + originalMd5);
            if (originalMd5.equals(existedMd5)) {
                return false;
            }
        }

        // Every direct child of root is deleted, including any old archive copy, before extraction
        // starts.
        File saveDirectory = new File(root);
        if (saveDirectory.exists()) {
            if (saveDirectory.isDirectory()) {
                for (File f : saveDirectory.listFiles()) {
                    f.delete();   // Remove all files in it
                }
            }
        } else {
            saveDirectory.mkdirs();
        }
        // If root exists as a plain file, it is replaced by a directory so extraction can proceed.
        if (saveDirectory.isFile()) {
            saveDirectory.delete();
            saveDirectory.mkdirs();
        }

        InputStream zipIn = context.getResources().openRawResource(resId);
        ZipInputStream in = new ZipInputStream(zipIn);

        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {

                String path = entry.getName();

                if (entry.isDirectory()) {
                    createDirectory(saveDirectory, path);
                } else {
                    // Parent directories are created first because an archive need not list
                    // directory entries before the files inside them.
                    String parent = parentPath(path);
                    if (parent != null) {
                        createDirectory(saveDirectory, parent);
                    }
                    extractEntry(in, saveDirectory, path);
                }
            }
        } finally {
            in.close();
        }

        // The raw archive is copied in only after extraction completes. If extraction throws, no
        // matching copy exists, and the next call extracts again.
        File fileOut = new File(fileNameWithPath);
        if (!fileOut.exists()) {
            fileOut.createNewFile();
        }
        FileOutputStream outputStream = new FileOutputStream(fileOut);

        int size = 0;
        byte[] buffer = new byte[4096];

        InputStream inputStream = context.getResources().openRawResource(resId);
        try {
            while ((size = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, size);
            }
        } finally {
            inputStream.close();
            outputStream.close();
        }

        // True means files were extracted; false means the stored copy matched and nothing
        // changed.
        return true;
    }

    /**
     * Compresses the whole array in memory. Any failure, including a null data array, becomes a
     * RuntimeException without the original cause.
     */
    public static byte[] gzip(final byte[] data) {
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gzip = null;
        try {
            bos = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            gzip.flush();
            // close writes the gzip trailer, so it must come before toByteArray or the output
            // would be cut short.
            gzip.close();
            return bos.toByteArray();
        } catch (final Exception e) {
            throw new RuntimeException("Gzip Exception!");
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (final Exception e) {
                    // nothing to do
                }
            }
        }
    }


}
