/*
 * Singleton that asks the watch for its installed app list and forwards the reply to
 * PackageUpdateService. Creating the instance registers it with MessageDispatcher for the reply
 * path, so getInstance must run before a reply can be received. requestAppList sends the request,
 * and receiveMessage passes the reply bytes as a string extra to that service.
 */
package speech.sdk;

import android.content.Intent;

import com.torsazo.companion.packagemanager.PackageUpdateService;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.TransmitionClient;

public class AppListSyncReceiver implements MessageTargetReceiver {

    private static AppListSyncReceiver instance;

    public static synchronized AppListSyncReceiver getInstance() {
        if (instance == null) {
            instance = new AppListSyncReceiver();
        }
        return instance;
    }

    private AppListSyncReceiver() {
        MessageDispatcher.registerReceiver("/apks/sendapplist", this);
    }

    public void requestAppList() {
        TransmitionClient.getInstance().sendMessage("/apks/getapplist", "ss");
    }

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        String targetPath = messageContext.getMessageEvent().getPath();
        // Decodes with the platform default charset.
        String applist = new String(messageContext.getMessageEvent().getData());
        if ("/apks/sendapplist".equals(targetPath)) {
            Intent i = new Intent("com.torsazo.companion.SYNC_PACKAGE");
            i.setClass(messageContext.getContext(),PackageUpdateService.class);
            i.putExtra("watch_app_list",applist);
            messageContext.getContext().startService( i);
        }
    }
}
