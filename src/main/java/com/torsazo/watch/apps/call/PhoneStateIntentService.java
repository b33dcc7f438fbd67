/*
 * Handles phone-state intents in onHandleIntent and turns them into messages for the watch. A
 * RINGING state looks up the caller and sends start_call, then after 1.5 seconds sends update_call
 * with the contact photo if there is one. Any other state sends a one-byte reject message. Static
 * previousState and ringing persist across intents and service instances to drop repeated states
 * and a second ring. When a call goes IDLE while IncomingCallReceiver has silenced the ringer, the
 * saved ringer mode is restored at once and the saved ring volume four seconds later.
 */
package com.torsazo.watch.apps.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.telephony.TelephonyManager;

import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.wear.contacts.ContactInfo;
import com.torsazo.wear.util.ImageUtils;

import speech.sdk.ContactEntry;
import speech.sdk.ContactManager;
import speech.sdk.ForegroundService;
import speech.sdk.IncomingCallReceiver;
import speech.sdk.Logger2;
import speech.sdk.WearableApi;

/**
 * Sends the incoming phone number, contact name and contact photo to the wear.
 */
public class PhoneStateIntentService extends ForegroundService {

    private final String TAG = "PhoneStateIntentService";
    private final String INCOMING_TYPE = "incoming";
    private final String START_CALL_COMMAND = "start_call";
    private final String UPDATE_CALL_COMMAND = "update_call";
    // Delay before restoring the ring volume.
    private final int RESTORE_VOLUME_DELAY_MS = 4000;

    /**
     * Set by RINGING and cleared by any other state.
     */
    private static boolean ringing;
    private static String previousState = "";
    /**
     * new Handler() binds to the looper of the thread that constructs the service; the delayed
     * volume restore runs there.
     */
    private Handler handler = new Handler();

    public PhoneStateIntentService() {
        super("PhoneStateIntentService");
    }

    public static void startService(Context context, Intent intent) {
        // Points the caller's intent at this service while keeping its extras.
        intent.setClass(context, PhoneStateIntentService.class);
        // From Android O, a service start from the background must go through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void handleRingingCall(String incomingNumber) {
        String contactName = null;
        // Stays 0 when no contact matches, which skips the photo step.
        int contactId = 0;
        ContactEntry entry =
                ContactManager.getInstance().findContactByNumber(incomingNumber);
        if (entry != null) {
            contactName = entry.name;
            contactId = entry.id;
        }
        // Send a start_call msg with name and number to display
        sendCallerInfo(START_CALL_COMMAND, incomingNumber, contactName, null);
        try {
            // The pause keeps the photo update at least 1.5 seconds behind the start message.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (contactId > 0) {
            // Send the photo to update the call information after the call has started.
            Bitmap photo = ContactManager.getInstance().getContactPhoto(contactId);
            if (photo != null) {
                sendCallerInfo(UPDATE_CALL_COMMAND, incomingNumber, contactName,
                        ImageUtils.compressForWatchHead(photo));
            }
        }
    }

    @SuppressLint("Recycle")
    private void sendCallerInfo(String command, String incomingNumber, String contactName,
            Bitmap photo) {
        Logger2.log(TAG, "commond = " + command);
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setCommand(command);
        contactInfo.setNumber(incomingNumber);
        contactInfo.setName(contactName);
        contactInfo.setBitmap(photo);
        contactInfo.setTimestamp(System.currentTimeMillis());

        // ContactInfo is written into a Parcel and marshalled to raw bytes for the message
        // payload; recycle returns the Parcel to its pool.
        Parcel parcel = Parcel.obtain();
        contactInfo.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        byte[] data = parcel.marshall();
        parcel.recycle();
        long wearVersionNumber = CompanionSetting.getWearVersionNumber();
        if (Logger2.isDebugEnabled()) {
            Logger2.log(TAG, "wear version number ==  " + wearVersionNumber);
            Logger2.log(TAG, "wear version is  " + CompanionSetting.getWearVersion());
        }
        // Example: version 14013 or 0 uses the ".../ringing" path, and 14012 or lower uses the
        // older path.
        if (wearVersionNumber == 0 || wearVersionNumber > 14012) {
            WearableApi.MESSAGE_API.sendMessage(TorsazoClient.getInstance(getApplicationContext()),
                    INCOMING_TYPE, "/incomingcall/incoming_call/ringing", data);
        } else {
            Logger2.log(TAG, "version is lower than 14012, send old message path");
            WearableApi.MESSAGE_API.sendMessage(TorsazoClient.getInstance(getApplicationContext()),
                    INCOMING_TYPE, "/incomingcall/incoming_call", data);
        }
    }

    private void sendRejectCall() {
        // The message path carries the meaning; the payload is a single fixed byte.
        byte[] data = {(byte) 0xFF};
        Logger2.log(TAG, "endCallerInfo ");
        WearableApi.MESSAGE_API.sendMessage(TorsazoClient.getInstance(getApplicationContext()),
                INCOMING_TYPE, "/incomingcall/incoming_call/reject_call_action", data);
    }

    @Override
    @StringRes
    public int getForegroundTextRes() {
        return R.string.phone_service;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.log(TAG, "stope notification");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        String state = intent.getStringExtra("state");
        Logger2.log(TAG, "state=" + state);

        // Example: RINGING followed by RINGING ignores the second intent, even with a different
        // number.
        if (previousState.equals(state)) {
            Logger2.log(TAG, "current state is same as previous state, state=" + state);
            return;
        } else {
            previousState = state;
        }

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            if (ringing) {
                Logger2.log(TAG, "There is already a ringing call now!");
                return;
            }
            ringing = true;
            String incomingNumber = intent.getStringExtra("incoming_number");
            handleRingingCall(incomingNumber);
        } else {
            ringing = false;
            // Both OFFHOOK and IDLE send the reject message.
            sendRejectCall();
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)
                    && IncomingCallReceiver.silencing) {
                IncomingCallReceiver.silencing = false;
                final AudioManager audioManager =
                        (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                try {
                    // The ringer mode is restored immediately, but the ring volume only after the
                    // delay, and only if it differs from the saved value.
                    audioManager.setRingerMode(IncomingCallReceiver.savedRingerMode);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioManager
                                    .getStreamVolume(AudioManager.STREAM_RING) != IncomingCallReceiver
                                            .savedVolume) {
                                audioManager.setStreamVolume(AudioManager.STREAM_RING,
                                        IncomingCallReceiver.savedVolume, 0);
                            }
                        }
                    }, RESTORE_VOLUME_DELAY_MS);

                } catch (Exception e) {
                    Logger2.log(TAG, "setRingMode error, ", e);
                }
            }
        }
    }
}
