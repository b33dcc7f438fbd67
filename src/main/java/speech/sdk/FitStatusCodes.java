package speech.sdk;

/**
 * Names of the Google Play services status codes that a Fit read reports.
 */
public class FitStatusCodes {
    public static String getStatusMessage(int code) {
        switch (code) {
            case 0:
                return "SUCCESS";
            case 4:
                return "SIGN_IN_REQUIRED";
            case 7:
                return "NETWORK_ERROR";
            case 8:
                return "INTERNAL_ERROR";
            case 15:
                return "TIMEOUT";
            case 16:
                return "CANCELED";
            default:
                return "unknown status code: " + code;
        }
    }
}
