/*
 * Handles call-related request messages by path: place a call, report phone status, look up a
 * contact name, turn off Bluetooth SCO, or check dual SIM. Replies go to "default_node" through
 * WearableApi.MESSAGE_API on a reply path of their own, using the client built from the
 * application context. Paths matching no branch are ignored.
 */
package speech.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.companion.DualCardActivity;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

/**
 * Message receiver for outgoing call.
 */
public class OutgoingCallReceiver implements MessageTargetReceiver {

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext msgContext) {
        String path = msgContext.getMessageEvent().getPath();
        Logger2.debug("OutCallingReceiver", "Path: " + path);

        if ("/call/call_to".equals(path)) {
            handleCall(msgContext);

        } else if ("/call/query_phone_status".equals(path)) {
            handleQueryPhoneStatus(msgContext);

        } else if ("/call/query_contact_name".equals(path)) {
            handleQueryContactName(msgContext);
        } else if ("/call/close_bt_sco".equals(path)) {
            AudioManager mAudioManager = (AudioManager) msgContext.getContext().getSystemService(
                    Context.AUDIO_SERVICE);
            // Switches to in-call audio mode and then turns SCO off, so call audio leaves the
            // Bluetooth SCO link.
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            mAudioManager.setBluetoothScoOn(false);
        } else if ("/call/query_dual_card".equals(path)) {
            handleQueryDualCard(msgContext);
        }
    }

    /**
     * The payload is decoded with the platform default charset and becomes a tel: URI. ACTION_CALL
     * dials directly, and NEW_TASK is needed because the context may not be an Activity. If no
     * activity handles the intent, a toast is shown.
     */
    private void handleCall(MessageDispatcher.MessageContext msgContext) {

        Context context = msgContext.getContext();

        String number = new String(msgContext.getMessageEvent().getData());
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("tel:" + number));
            context.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.start_activity_notfind, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replies with three flag bytes: [0] SIM ready, [1] in a call, [2] airplane mode on. For
     * example, a ready SIM, no call and airplane mode off give {1,0,0}.
     */
    private void handleQueryPhoneStatus(MessageDispatcher.MessageContext msgContext) {

        Context context = msgContext.getContext();
        byte[] data = {0, 0, 0};

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // On these two models, SIM readiness comes from DualSimHelper, where either slot counts,
        // instead of TelephonyManager.getSimState.
        if ("Mi 4i".equals(Build.MODEL) || "MI 4i".equals(Build.MODEL)) {
            if (DualSimHelper.getInstance(context).isFirstSimReady() ||
                    DualSimHelper.getInstance(context).isSecondSimReady()) {
                data[0] = 1;
            }
        } else if (TelephonyManager.SIM_STATE_READY == tm.getSimState()) {
            data[0] = 1;
        }

        boolean isInCall = DualSimHelper.getInstance(context).isInCall(context);
        Logger2.debug("OutCallingReceiver", "current call state is " + isInCall);
        if (isInCall) {
            data[1] = 1;
        }

        // Defaults to 0 when the setting is absent, which counts as airplane mode off.
        boolean isAirPlaneOn = Settings.System.getInt(context.getContentResolver(),
            Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        if (isAirPlaneOn) {
            data[2] = 1;
        }

        TorsazoApiClient mv = TorsazoClient.getInstance(context.getApplicationContext());
        WearableApi.MESSAGE_API
            .sendMessage(mv, "default_node", "/call/phone_status",
                data);
    }

    /**
     * A null payload is looked up as an empty number. An unknown name is sent back as empty bytes,
     * so every request gets a reply.
     */
    private void handleQueryContactName(MessageDispatcher.MessageContext msgContext) {
        byte[] data = msgContext.getMessageEvent().getData();
        String number;

        if (data == null) {
            number = "";
        } else {
            number = new String(data);
        }
        String name = ContactManager.getInstance().findNameByNumber(number);
        if (TextUtils.isEmpty(name)) {
            name = "";
        }

        TorsazoApiClient mv = TorsazoClient.getInstance(msgContext.getContext()
            .getApplicationContext());
        WearableApi.MESSAGE_API
            .sendMessage(mv, "default_node", "/call/contact_name",
                name.getBytes());
    }

    /**
     * Acts only when the stored dual-card setting equals 1. It sends an empty-payload message to
     * signal that, and then opens DualCardActivity unless the do-not-remind flag is set. Otherwise
     * nothing is sent.
     */
    private void handleQueryDualCard(MessageDispatcher.MessageContext msgContext) {
        if (1 == CompanionSetting.getIsDualCard(msgContext.getContext())) {
            TorsazoApiClient mv = TorsazoClient.getInstance(msgContext.getContext()
                    .getApplicationContext());
            WearableApi.MESSAGE_API
                    .sendMessage(mv, "default_node", "/call/is_dual_card", new byte[]{});

            boolean state = CompanionSetting.getNotRemind(msgContext.getContext());
            if (!state) {
                Intent dual_card_intent = new Intent(msgContext.getContext(), DualCardActivity.class);
                dual_card_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                msgContext.getContext().startActivity(dual_card_intent);
            }
        }
    }
}
