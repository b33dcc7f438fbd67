package speech.sdk;

import okio.Buffer;

import java.io.IOException;

/**
 * Callback interface for receiving result when using recognizer.
 */
public interface RecognizerListener2{
    void onData(Buffer data) throws IOException;
    void onMessage(String message) throws IOException;
    /**
     * Codes used in this package are 0 (server/parse), 1 (connection/timeout), 2 (speed), 4 (empty
     * text) and 5 (invalid input).
     */
    void onError(int errorCode);
}
