package speech.sdk;

/**
 * The logger for transfer.
 */
public class TransferLogger extends Logger {
    public static int byteLength(byte[] data) {
        return data == null ? 0 : data.length;
    }
}
