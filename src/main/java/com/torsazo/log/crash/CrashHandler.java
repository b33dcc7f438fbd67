/*
 * Installs itself as the process default uncaught-exception handler on the first getInstance call
 * and keeps the handler it replaced. On a crash it passes the full stack trace text to the report
 * listener and logs the throwable. It then returns for an AbstractMethodError whose message
 * mentions NetworkAgent, forwards to the earlier handler on userdebug builds, and otherwise ends
 * the process with exit code 0. The listener therefore runs on the crashing thread before the
 * process ends.
 */
package com.torsazo.log.crash;

import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 *
 * 1. 捕获未被catch的Exception信息。
 *
 * 2. 当产生Exception时，通过{@link OnReportListener#onReport(String)}回调异常信息。
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "WearHomeCrash";

    private static CrashHandler sInstance = null;

    /** 系统默认的异常处理（默认情况下，系统会终止当前的异常程序） */
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;

    /** 用于监听异常日志的实例 */
    private OnReportListener mListener = null;

    private CrashHandler() {
        // Read before getInstance installs this instance, so it holds the handler that was in
        // place earlier, which uncaughtException can still call.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
            Thread.setDefaultUncaughtExceptionHandler(sInstance);
        }
        return sInstance;
    }

    /**
     * 当程序中有未被捕获的异常，系统将会自动调用 {@link Thread.UncaughtExceptionHandler#uncaughtException}方法
     *
     * @param thread   线程
     * @param ex       异常
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // 回调给监听者，并传递异常信息。
        if (mListener != null) {
            mListener.onReport(getExceptionInfo(ex));
        }

        Log.e(TAG, "Exception of wearhome", ex);
        // NetworkAgent相关的AbstractMethodError不结束进程
        if (ex instanceof AbstractMethodError
                && ex.getMessage().contains("NetworkAgent")){
            return;
        }

        if (Build.TYPE.equals("userdebug")) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            //如果自己处理了异常，则不会弹出错误对话框，则需要手动退出app
            System.exit(0);
        }
    }

    /**
     * 获取异常信息
     */
    private static String getExceptionInfo(Throwable ex) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Writes the throwable's full stack trace, including its causes, into the string buffer.
        ex.printStackTrace(pw);

        pw.close();
        return sw.toString();
    }

    /**
     * 设置监听接口，在捕获异常后调用{@link OnReportListener#onReport(String)}方法
     */
    public void setOnReportListener(OnReportListener listener) {
        if (mListener != listener) {
            mListener = listener;
        }
    }

    /**
     * 当产生异常的时候调用，当前进程产生异常后，异常信息被捕获。
     */
	public interface OnReportListener {
		void onReport(String crashMsg);
	}
}
