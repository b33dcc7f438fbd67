package speech.sdk;

import android.content.Context;

import com.torsazo.companion.R;

import java.io.IOException;

/**
 * Pulls the VAD config: extracts R.raw.vadconfig into the app's files folder on a background
 * thread and points DnnVadStream at it.
 */
public class VadModelLoader {
    private static final String TAG = "[SpeechSDK]VadModelLoader";
    private final Context context;

    public VadModelLoader(Context context) {
        this.context = context;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String folder = context.getFilesDir().getAbsolutePath() + "/vadconfig";
                try {
                    ZipUtils.unzipRawResource(context, R.raw.vadconfig, folder);
                    DnnVadStream.setConfigDir(folder);
                } catch (IOException e) {
                    DebugLogger.error(TAG, "Can't extract vad config: " + e);
                }
            }
        }, "VadModelLoader").start();
    }
}
