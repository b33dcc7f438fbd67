package speech.sdk;

/**
 * Hands out the card SDK's logger. One logger serves every caller.
 */
public class LoggerFactory {
    private static final Logger3 LOGGER = new Logger3();
    private static final LoggerFactory INSTANCE = new LoggerFactory();

    protected LoggerFactory() {
    }

    public static LoggerFactory getInstance() {
        return INSTANCE;
    }

    public Logger3 getLogger() {
        return LOGGER;
    }

    public Logger3 createLogger() {
        return LOGGER;
    }
}
