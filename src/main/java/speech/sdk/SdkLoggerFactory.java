package speech.sdk;

/**
 * LoggerFactory under the name CardServiceImpl uses.
 */
public class SdkLoggerFactory extends LoggerFactory {
    private static final SdkLoggerFactory INSTANCE = new SdkLoggerFactory();

    public static SdkLoggerFactory getInstance() {
        return INSTANCE;
    }
}
