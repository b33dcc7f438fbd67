/*
 * Saves crash text to timestamped files in a dropbox folder on external storage and exposes the
 * background scanner that reports those files back. Each saved file begins with the text of the
 * basic info object, after a date-time entry has been put into it, followed by the crash content.
 * Scanning, stopping and the listener are passed to the shared CrashFileHandler, so all helper
 * instances drive the same scan.
 */
package com.torsazo.log.crash;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes crash reports as crash_<time>.log under <external storage>/torsazo/dropbox. It hands those
 * files back through a periodic scan.
 */
public class CrashFileHelper {

    /** 外存与mobvoi有关目录 */
    private static final String PATH_SDCARD = Environment.getExternalStorageDirectory().getPath();
    private static final String PATH_TORSAZO = PATH_SDCARD + File.separator + "torsazo";
    private static final String PATH_DROPBOX = PATH_TORSAZO + File.separator + "dropbox";


    private static final String FILE_PREFIX = "crash_";
    private static final String FILE_SUFFIX = ".log";

    /**
     * Resolution is one second, so two saves within the same second build the same file name, and
     * the later write replaces the earlier file.
     */
    private static DateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);

    private BasicInfo mBasicInfo;

    /** 日志处理的Handler */
    private CrashFileHandler mHandler = null;

    public CrashFileHelper(Context context){
        mBasicInfo = new BasicInfo(context);
        mHandler = CrashFileHandler.getInstance();
    }

    /**
     * 读取内容并保存到文件中
     * @param content (Exception)
     */
    public void saveMsgByCurrTime(String content){
        long currTime = System.currentTimeMillis();
        // Nothing is written when the folder check fails, and the caller gets no status back.
        if (FileHelper.ensureDictionaryExist(PATH_DROPBOX) == FileHelper.ST_SUCCESS){
            mBasicInfo.putInfo("Dt&Tm", SimpleDateFormat.getDateTimeInstance().format(new Date(currTime)));
            String path = PATH_DROPBOX + File.separator + FILE_PREFIX + getDateTime(currTime) + FILE_SUFFIX;
            saveInfoToFile(path, content);
        }
    }

    /**
     * 开始读取
     * 指定路径为PATH_DROPBOX，循环遍历其中的日志文件
     */
    public void startTraversal(){
        mHandler.startTraversal(PATH_DROPBOX);
    }

    public void stopTraversal() {
        mHandler.stopTraversal();
    }

    /**
     * 设置监听{@link CrashFileHelper.OnReadListener}
     */
    public void setOnReadListener(OnReadListener listener){
        mHandler.setOnReadListener(listener);
    }

    private int saveInfoToFile(String fName, String newCont){
        StringBuffer sb = new StringBuffer();
        sb.append(mBasicInfo.toString());
        sb.append(newCont);
        // Returns a FileHelper status code, which saveMsgByCurrTime discards.
        return FileHelper.write(fName, sb.toString());
    }


    private static String getDateTime(long time){
        return FILE_DATE_FORMAT.format(new Date(time));
    }



    /**
     * 读取文件 
     */
    public static String readLog(File file) {
        String content = FileHelper.read(file);
        return content;
    }

    public interface OnReadListener {
        boolean onFound(File file);
    }
}
