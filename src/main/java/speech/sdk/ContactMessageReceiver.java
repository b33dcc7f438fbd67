/*
 * Routes sync requests that arrive from the watch to the contact sync service. One path triggers a
 * full sync, while the other starts separate contact and call-log syncs tagged as a sync request.
 */
package speech.sdk;

import com.torsazo.companion.contacts.ContactUpdateService;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

public class ContactMessageReceiver implements MessageTargetReceiver {

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext msg) {
        String path = msg.getMessageEvent().getPath();
        // Any other path is ignored.
        if ("/contact_feature/action_sync".equals(path)) {
            ContactUpdateService.startSync(msg.getContext());
        } else if ("/contact_feature/action_sync_increment".equals(path)) {
            // The incremental path starts two separate syncs, contacts first and then calls, both
            // tagged "sync_request".
            ContactUpdateService.startContactsSync(msg.getContext(), "sync_request");
            ContactUpdateService.startCallsSync(msg.getContext(), "sync_request");
        }
    }
}
