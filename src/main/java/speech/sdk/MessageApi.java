package speech.sdk;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;

/**
 * Sending and listener registration all take a client and return a PendingResult for the outcome.
 */
public interface MessageApi {
  /**
   * A result from a call to {@link #sendMessage}.
   */
  public interface SendMessageResult extends Result {
    /**
     * Returns an identifier for the message that was sent.
     */
    public int getRequestId();
  }

  /**
   * Receives messages once registered through addListener.
   */
  public interface MessageListener {
    /**
     * Called when a message has been received.
     */
    public void onMessageReceived(MessageEvent messageEvent);
  }

  /**
   * Sends a message to a particular node.
   */
  public PendingResult<SendMessageResult> sendMessage(TorsazoApiClient apiClient,
      String nodeId, String path, byte[] data);

  public PendingResult<Status> addListener(TorsazoApiClient apiClient,
      MessageListener listener);

  public PendingResult<Status> removeListener(TorsazoApiClient apiClient,
      MessageListener listener);
}
