/*
 * Sends in-process broadcasts through LocalBroadcastManager: one carries a device name and a
 * connection status, and the other carries only a cancel action string.
 */
package speech.sdk;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class NotificationBroadcasts {

    public static void sendConnectStatus(int status,String name){
        Intent intent = new Intent("notification_action");
        intent.putExtra("notify_device",name);
        intent.putExtra("connect_status",status);
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
    }
    public static void sendCancel(){
        Intent intent = new Intent("notification_action_cancel");
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
    }

}
