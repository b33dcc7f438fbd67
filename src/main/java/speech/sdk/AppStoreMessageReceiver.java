/*
 * Handles app-store messages from the watch by their path. One path opens a store page for an app
 * id, one opens a web link sent by the watch, and one starts a background sync of phone apps.
 * Payloads are read as strings from the event bytes. Every web address goes through openUrl, so
 * the user must confirm in a dialog before anything opens it.
 */
package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torsazo.companion.R;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

public class AppStoreMessageReceiver implements MessageTargetReceiver {

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        String path = messageContext.getMessageEvent().getPath();
        Logger2.i("TwAppStoreMsgReceiver", "receiveMessage path = " + path);

        Context context = messageContext.getContext();
        // When the store app is installed, the payload becomes the app id in a deep link.
        // Otherwise a region-dependent download page is opened and the payload is not used.
        if ("/tic_app_store/open_torsazo_store".equals(path)) {
            if (AppInstallUtils.isInstalled(context, "com.torsazo.appstore")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                String appId = new String(messageContext.getMessageEvent().getData());
                intent.setData(Uri.parse("torsazo://appstore/detail?id=" + appId));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                // 根据国内外分别提示、跳转
                String url = "";
                if (AppChecker.isOversea(context)) {
                    url = context.getString(R.string.oversea_store_url);
                } else {
                    url = "http://cdn.vendor.example/h5/app_download_tic/index.html";
                }
                openUrl(messageContext.getContext(), url);
            }
        } else if ("/tic_app_store/open_url".equals(path)) {
            String url = new String(messageContext.getMessageEvent().getData());
            if (isWebUrl(url)) {
                openUrl(messageContext.getContext(), url);
            } else {
                Logger2.i("TwAppStoreMsgReceiver", "ignore url with unsupported scheme");
            }
        } else if ("/tic_app_store/sync_phone_app".equals(path)) {
            AppStoreSync.startSync(context);
        }
    }

    private static boolean isWebUrl(String url) {
        // Trimming first keeps surrounding whitespace in the payload from spoiling the scheme
        // check.
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && uri.getHost() != null;
    }

    private void openUrl(final Context context, final String url) {
        final ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.show(new ConfirmDialog.Listener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                // The intent is started only if some activity can handle it, so a device with no
                // matching app does nothing instead of throwing ActivityNotFoundException.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }
}
