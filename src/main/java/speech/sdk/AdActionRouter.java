package speech.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

/**
 * Follows the action of an ad (a pop-up ad, one of its buttons, a banner). Target 1 opens the
 * link in the operation module's browser, with the ad's title; any other target starts the
 * intent the action describes: its intent_action, the link as data, the component
 * ({"package", "class"}), the extras as string extras and flag as intent flags.
 */
public class AdActionRouter {
    private static final String TAG = "AdActionRouter";

    public static void handleAction(Context context, String title, AdAction action) {
        if (action == null) {
            return;
        }
        Logger.debug(TAG, "handleAction %s", action);
        if (action.target == 1) {
            OperationManager.getApi().openBrowser(context, action.link, title);
            return;
        }
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(action.intentAction)) {
            intent.setAction(action.intentAction);
        }
        if (!TextUtils.isEmpty(action.link)) {
            intent.setData(Uri.parse(action.link));
        }
        if (action.component != null) {
            intent.setClassName(action.component.get("package"), action.component.get("class"));
        }
        if (action.extra != null) {
            for (Map.Entry<String, String> entry : action.extra.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        intent.addFlags(action.flag);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "No activity for an ad action", e);
        }
    }
}
