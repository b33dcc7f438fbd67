/*
 * Carries a received message along with the Intent that its base class keeps. Dispatching hands
 * the message to the listener's onMessageReceived.
 */
package speech.sdk;

import android.content.Intent;
import android.os.RemoteException;

import com.torsazo.android.wearable.internal.MessageEventHolder;

public class MessageReceivedEvent extends WearableEvent {
    private final MessageEventHolder messageEvent;

    public MessageReceivedEvent(MessageEventHolder messageEvent, Intent intent) {
        super(intent);
        this.messageEvent = messageEvent;
    }

    @Override
    public void dispatch(EventListener listener) throws RemoteException {
        listener.onMessageReceived(messageEvent);
    }
}
