package speech.sdk;

/**
 * The DNN voice activity detector of libtorsazo_vad: holds the folder its config was extracted to.
 */
public class DnnVadStream {
    private static volatile String configDir;

    public static void setConfigDir(String dir) {
        configDir = dir;
    }

    public static String getConfigDir() {
        return configDir;
    }
}
