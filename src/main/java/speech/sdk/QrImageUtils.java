package speech.sdk;

public class QrImageUtils {
}
