/*
 * Static file utilities for the crash code that report failures as negative status codes instead
 * of exceptions. The folder check creates missing directories, write replaces a file's contents,
 * listing returns the direct children of a folder, and read returns a text file's lines.
 */
package com.torsazo.log.crash;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 文件有关的操作
 */
class FileHelper {

    public static final int ST_SUCCESS = 0;
    public static final int ST_MEDIA_NOT_MOUNTED = -2333;
    public static final int ST_CREATE_FAILED = -2334;
    public static final int ST_FILE_NOT_FOUND = -2335;
    public static final int ST_IOEXCEPTION = -2336;
    public static final int ST_UNKOWN_ERR = -2337;

    /**
     * 确保目录存在，若不存在，则创建目录
     */
    public static int ensureDictionaryExist(String fold){
        int status = ST_SUCCESS;
        // Only emulated external storage counts as usable here; any other kind returns
        // ST_MEDIA_NOT_MOUNTED without touching the path.
        boolean externalStorageEmulated = Environment.isExternalStorageEmulated();
        if(!externalStorageEmulated) {
            status = ST_MEDIA_NOT_MOUNTED;
        } else {
            File file = new File(fold);
            // mkdirs can return false when the folder was created in between, so the final
            // isDirectory check keeps that case a success.
            if (!file.exists())
                if (!file.mkdirs())
                    if (!file.isDirectory())
                        status = ST_CREATE_FAILED;
        }
        return status;
    }

    /**
     * 将内容写入指定的文件中。
     *
     * @param fname 文件路径
     * @param content 需写入的内容
     * @return {@link #ST_FILE_NOT_FOUND}<br>
     *          {@link #ST_IOEXCEPTION}<br>
     *          {@link #ST_UNKOWN_ERR}<br>
     *          {@link #ST_SUCCESS}<br>
     */
    public static int write(String fname, String content) {
        int status = ST_SUCCESS;

        try {
            // Opening the stream truncates an existing file, so the new content replaces earlier
            // contents rather than being appended.
            FileOutputStream fileOutputStream = new FileOutputStream(fname);
            try {
                fileOutputStream.write(content.getBytes());
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it is caught ahead of the general I/O
            // case to report its own code.
            status = ST_FILE_NOT_FOUND;
        } catch (IOException e) {
            status = ST_IOEXCEPTION;
        } catch (Exception e){
        	status = ST_UNKOWN_ERR;
        }
        return status;
     }

    /**
     * 获取指定路径下的所有文件
     * @param path 判断是否存在该路径
     * @return 可能为null
     * @throws SecurityException
     */
    public static File[] getAllFileUnder(String path){
        File file = new File(path);
        // listFiles returns null when the path is not a directory or cannot be read, and an empty
        // array for an empty directory.
        return file.listFiles();
    }

    public static String read(File file){

        if (file.isDirectory()) {
            return null;
        }
        
        try {
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = new FileInputStream(file);
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                }
            } finally {
                inputStream.close();
            }
            // Each line gets a newline appended, so a file without a final newline gains one, and
            // an empty file yields null.
            return sb.toString().isEmpty() ? null : sb.toString();
        } catch (IOException e) {
            return null;
        }
    }
}
