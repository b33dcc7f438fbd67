/*
 * Lazily creates one shared IMessageHub; the synchronized getter keeps concurrent first calls from
 * creating two instances.
 */
package speech.sdk;

import com.torsazo.mqtt.messagehub.IMessageHub;

/**
 * Initialize MessageHub
 */
public class MessageHubHolder {
  private static IMessageHub messageHub;

  public static synchronized IMessageHub getMessageHub() {
    if (messageHub == null) {
      messageHub = new MessageHubImpl();
    }
    return messageHub;
  }
}
