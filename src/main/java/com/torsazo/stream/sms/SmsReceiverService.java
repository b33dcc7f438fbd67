/*
 * Runs telephony intents on a worker thread. Incoming SMS and MMS WAP pushes become ReceivedSms
 * objects saved through PermissionUtils, sent-message results update a message's send status, and
 * notification voice replies are sent back as SMS. onStartCommand records whether the start is a
 * redelivery before IntentService queues the intent. onHandleIntent reads that flag and the
 * "result" extra into fields the handlers then use, and finishes with completeWakefulIntent.
 */
package com.torsazo.stream.sms;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.RemoteInput;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import speech.sdk.SendStatusHelper;
import speech.sdk.ReceivedSms;
import speech.sdk.PermissionUtils;

public class SmsReceiverService extends IntentService {
    public static final String TAG = "SmsReceiverService";
    private Context mContext;
    private int mResultCode;
    /**
     * Set by onStartCommand before the intent is queued; when true, onHandleIntent skips all
     * handling.
     */
    private boolean mRedelivery = false;

    public SmsReceiverService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reset first so a flag from an earlier redelivered start does not carry over to a normal
        // start.
        mRedelivery = false;

        if ((flags & START_FLAG_REDELIVERY) != 0) {
            mRedelivery = true;

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Reset for each intent. A missing "result" extra also yields 0, which is not
        // Activity.RESULT_OK (-1), so handleMessageSent treats it as a failure.
        mResultCode = 0;
        if (intent != null && !mRedelivery) {
            mResultCode = intent.getIntExtra("result", 0);
            String action = intent.getAction();
            String type = intent.getType();
            // The branches are matched on the action and only one runs. WAP pushes are handled
            // only for the MMS content type, and any other action is dropped.
            if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
                handleSmsReceived(intent);
            } else if (Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(action)
                    && "application/vnd.wap.mms-message".equals(type)) {
                handleWapPush(intent);
            } else if ("com.android.mms.transaction.MESSAGE_SENT".equals(action)) {
                handleMessageSent(intent);
            } else if ("torsazo.action.SMS_REPLY".equals(action)) {
                // handle notification SMS reply.
                CharSequence voiceReply = getVoiceReply(intent);
                // A reply is sent only when a number extra exists and the voice text is non-empty;
                // a missing "torsazo.id" is passed as 0.
                if (intent.hasExtra("torsazo.number") && !TextUtils.isEmpty(voiceReply)) {
                    long smsId = intent.getLongExtra("torsazo.id", 0);
                    String number = intent.getStringExtra("torsazo.number");
                    if(PermissionUtils.isKitKatOrLater()){
                        PermissionUtils.sendReply(mContext, number, voiceReply.toString(), smsId);
                    }else{
                        PermissionUtils.sendReply(mContext, number, voiceReply.toString());
                    }
                }
            }
        }
        // Reached on every path through this method, including null or redelivered intents, so the
        // wakeful hand-off is completed even when nothing was handled.
        SmsReceiver.completeWakefulIntent(intent);
    }

    /**
     * Returns what the user entered through the notification's RemoteInput under
     * "extra_voice_reply", or null when the intent carries no RemoteInput results.
     */
    private CharSequence getVoiceReply(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence("extra_voice_reply");
        } else
            return null;
    }

    /**
     * The annotation covers the KitKat-only Telephony call, which is guarded at runtime by
     * isKitKatOrLater.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleSmsReceived(Intent intent) {
        Bundle bundle = intent.getExtras();
        SmsMessage[] messages = null;
        if (bundle != null) {
            try {
                if (PermissionUtils.isKitKatOrLater()) {
                    messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                } else {
                    messages = PermissionUtils.getMessagesFromIntent(intent);
                }
            } catch (Exception e) {
                // A parse failure is only logged; messages stays null and nothing is stored.
                Log.d(TAG, "Exception when getMessagesFromIntent.", e);
            }
            if (null != messages) {
                // The device clock at handling time is passed as the message timestamp.
                ReceivedSms receivedMessage = new ReceivedSms(mContext, messages, System.currentTimeMillis());
                storeMessage(receivedMessage);
            }
        }
    }

    /**
     * Drops three kinds of message before saving: class 0 messages, ones ReceivedSms flags to
     * ignore, and ones whose address equals the platform's unknown-name string while the body is
     * empty.
     */
    private void storeMessage(ReceivedSms message) {
        if (message.hasMessageClass()
                && (message.getMessageClass() == SmsMessage.MessageClass.CLASS_0)) {
            return;
        }
        if (message.shouldIgnore()) {
            return;
        }
        if (mContext.getString(android.R.string.unknownName).equals(message.getAddress()) && "".equals(message.getBody())) {
            return;
        }
        PermissionUtils.saveMessage(mContext, message);
    }

    /**
     * Polls loadLatestMms until it returns a message, with up to MAX_TRY_COUNT (8) failed attempts
     * and a one-second sleep after each, so about 8 seconds at most. Only the first message found
     * is stored.
     */
    private void handleWapPush(Intent intent) {
        ReceivedSms mms = null;
        int tryTimes = 0;
        while (mms == null && tryTimes < MAX_TRY_COUNT) {
            mms = PermissionUtils.loadLatestMms(mContext);
            if (mms != null) {
                storeMessage(mms);
            } else {
                tryTimes += 1;
                try {
                    // An interrupt is swallowed and the loop keeps polling until the count runs
                    // out.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void handleMessageSent(Intent intent) {
        PackageManager pm = getPackageManager();
        Intent newIntent = null;

        // Check to see if stock messaging app is present. Needed to check if it is disabled or not.
        boolean isMessagingAppPresent = false;
        // newIntent aliases the incoming intent, so setClassName retargets the received intent
        // itself; that retargeted intent is what gets broadcast at the end.
        newIntent = intent;
        newIntent.setClassName("com.android.mms", "com.android.mms.transaction.SmsReceiver");

        List<ResolveInfo> list = pm.queryBroadcastReceivers(newIntent, 0);
        // isMessagingAppPresent becomes true only when the stock SmsReceiver resolves and
        // ConversationComposer does not. In every other case the status is written manually below.
        if (list.size() > 0) {
            newIntent = new Intent();
            newIntent.setClassName("com.android.mms", "com.android.mms.ui.ConversationComposer");
            list = pm.queryIntentActivities(newIntent, 0);
            if (list.size() <= 0) {
                isMessagingAppPresent = true;
                newIntent = intent;
            }
        }

        boolean sendManualCallback = true;
        if (isMessagingAppPresent) {
            sendManualCallback = false;
        }

        // If stock app is disabled then send message status callback manually
        if (sendManualCallback) {
            Uri uri = intent.getData();
            
            // RESULT_OK gives status 2, and radio-off or no-service gives 6. Any other code,
            // including 0 from a missing extra, gives 5.
            if (mResultCode == Activity.RESULT_OK) {
                SendStatusHelper.updateStatus(this, uri, 2);
            }else if(mResultCode != SmsManager.RESULT_ERROR_RADIO_OFF && mResultCode != SmsManager.RESULT_ERROR_NO_SERVICE){
                SendStatusHelper.updateStatus(this, uri, 5);
            }
            else {
                SendStatusHelper.updateStatus(this, uri, 6);
            }

        }

        if (mResultCode == Activity.RESULT_OK || mResultCode == SmsManager.RESULT_ERROR_RADIO_OFF) {
        } else {
            switch (mResultCode) {
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    break;
            }
        }

        // If Android callback is needed then send message status to Android OS manually
        if (isMessagingAppPresent) {
            try {
                Log.v(TAG, "SMSReceiver: Broadcasting send complete to system messaging app");
                // Sends the stored result code through a PendingIntent for the retargeted intent,
                // so the stock receiver sees the result this service received.
                PendingIntent.getBroadcast(this, 0, newIntent, 0).send(mResultCode);
            } catch (PendingIntent.CanceledException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static final int MAX_TRY_COUNT = 8;

}
