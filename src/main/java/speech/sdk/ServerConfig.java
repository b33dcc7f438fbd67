/*
 * Mutable static API host name and request timeout (14 seconds) shared as settings.
 */
package speech.sdk;

public class ServerConfig {
    // api server的地址
    public static String serverHost = "m.speech-api.example";

    public static long requestTimeoutMs = 14000L;
}
