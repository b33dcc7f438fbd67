/*
 * Mirrors the phone's active media session on the watch and carries out commands the watch sends
 * back. PlaybackCallback events from MediaKeyHandlerProxy update one shared MediaState and post
 * messages to MediaHandler, which writes urgent data items through the wearable node API.
 * dataVersion, read from the watch's media_info item, decides between one legacy media_data item
 * and separate metadata and play-state items. Watch messages on /mediacontrols carry key commands,
 * a rating, volume steps and a music_card flag that, when false, stops outgoing updates. Setup
 * runs posted to the main looper, so the handler, observer, receivers and remoteControl are null
 * until that runnable has run.
 */
package speech.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.android.common.api.ResultCallback;
import com.torsazo.android.wearable.Asset;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.DataEventDispatcher;
import com.torsazo.watch.DataEventTargetReceiver;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.common.base.WearPath;

import java.util.List;

public class MediaControlsManager implements DataEventTargetReceiver, MessageTargetReceiver,
        PlaybackCallback {

    private static final String TAG = "media.ctrl.companion";
    /**
     * Message codes that MediaHandler.handleMessage uses to pick its send or delete action.
     */
    private static final int MSG_UPDATE_MEDIA_DATA = 1001;
    private static final int MSG_DELETE_DATA_ITEM = 1002;
    private static final int MSG_UPDATE_PLAY_STATE = 1003;
    private static final int MSG_UPDATE_METADATA = 1004;
    private static final int MSG_DELETE_METADATA = 1005;

    private Context context;
    /**
     * Stays null when this package declares no notification listener service; receiveMessage then
     * ignores every command.
     */
    private MediaKeyHandlerProxy remoteControl;
    private Handler messageHandler;
    private ContentObserver volumeObserver;
    /**
     * Starts at 0 and is replaced only in handleDataEvent; isLegacyProtocol compares it with
     * MEDIA_VERSION_SPLIT_DATA.
     */
    private long dataVersion = 0;
    /**
     * This one instance travels as msg.obj, so the handler sends the state as it stands when the
     * message runs, not as it was when posted.
     */
    private final MediaState mediaState = new MediaState();
    /**
     * Gates every post and volume send; sendOrClearMediaData resets it to true and the watch sets
     * it through the music_card key.
     */
    private boolean musicCardEnabled = true;
    private Handler mainHandler;

    public MediaControlsManager(final Context context) {
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // MediaHandler uses the default Handler constructor, which binds to the current
                // thread's looper; creating it inside this runnable binds it to the main looper.
                messageHandler = new MediaHandler(MediaControlsManager.this.context
                        .getApplicationContext());
                // This Handler is also made on the main looper, so volume callbacks arrive on the
                // main thread.
                volumeObserver = new VolumeObserver(MediaControlsManager.this.context
                        .getApplicationContext(), new Handler());
                // Watches all system settings, including descendants; VolumeObserver itself
                // filters for a change in music stream volume.
                MediaControlsManager.this.context.getContentResolver().registerContentObserver(
                        Settings.System.CONTENT_URI, true, volumeObserver);
                MessageDispatcher.registerReceiver("/mediacontrols",
                        MediaControlsManager.this);
                DataEventDispatcher.registerReceiver(MediaControlsManager.this);

                String notificationListenerServiceName = findNotificationListenerName(context);
                if (!TextUtils.isEmpty(notificationListenerServiceName)) {
                    ComponentName componentName = new ComponentName(
                            MediaControlsManager.this.context,
                            notificationListenerServiceName);
                    remoteControl = new MediaKeyHandlerProxy(MediaControlsManager.this.context,
                            MediaControlsManager.this, componentName);
                }
            }
        });
    }

    /**
     * Asks the package manager for services in this package that answer the notification listener
     * action, and returns the class name of the first match, or null when none is found.
     */
    private String findNotificationListenerName(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        Intent queryIntent = new Intent(
                "android.service.notification.NotificationListenerService");
        queryIntent.setPackage(context.getPackageName());
        List<ResolveInfo> resolvedInfoList = pm.queryIntentServices(queryIntent, 0);
        if (resolvedInfoList == null || resolvedInfoList.isEmpty()) {
            return null;
        }
        for (ResolveInfo resolvedInfo : resolvedInfoList) {
            return resolvedInfo.serviceInfo.name;
        }
        return null;
    }

    /**
     * Despite its name it sends no new data: it re-enables the card and deletes the items of
     * whichever protocol is active.
     */
    private void sendOrClearMediaData() {
        musicCardEnabled = true;           //默认打开卡片
        if (isLegacyProtocol()) {
            requestDeleteDataItem();
        } else {
            requestDeleteMetadata();
        }
    }

    private void requestDeleteDataItem() {
        Message.obtain(messageHandler, MSG_DELETE_DATA_ITEM).sendToTarget();
    }

    private void requestDeleteMetadata() {
        Message.obtain(messageHandler, MSG_DELETE_METADATA).sendToTarget();
    }

    /**
     * The legacy protocol sends everything in one item; the split protocol sends metadata first,
     * then play state.
     */
    private void sendMediaData() {
        if (isLegacyProtocol()) {
            postMediaData();
        } else {
            postMetadata();
            postPlayState();
        }
    }

    private void sendPlayStateUpdate() {
        if (isLegacyProtocol()) {
            postMediaData();
        } else {
            postPlayState();
        }
    }

    private void sendMetadataUpdate() {
        if (isLegacyProtocol()) {
            postMediaData();
        } else {
            postMetadata();
        }
    }

    private void postPlayState() {
        if (musicCardEnabled) {
            // Removing the pending message first coalesces bursts into one send, and nothing is
            // lost because every message points to the same MediaState.
            messageHandler.removeMessages(MSG_UPDATE_PLAY_STATE);
            messageHandler.obtainMessage(MSG_UPDATE_PLAY_STATE, mediaState).sendToTarget();
        }
    }

    private void postMetadata() {
        if (musicCardEnabled) {
            messageHandler.removeMessages(MSG_UPDATE_METADATA);
            messageHandler.obtainMessage(MSG_UPDATE_METADATA, mediaState).sendToTarget();
            // Keeps play state after metadata in the queue: with [PLAY_STATE] pending, posting
            // metadata gives [PLAY_STATE, METADATA], and postPlayState then removes and re-adds
            // it, leaving [METADATA, PLAY_STATE].
            if (messageHandler.hasMessages(MSG_UPDATE_PLAY_STATE)) {
                postPlayState();
            }
        }
    }

    private void postMediaData() {
        if (musicCardEnabled) {
            // Same coalescing as postPlayState, for the single legacy item.
            messageHandler.removeMessages(MSG_UPDATE_MEDIA_DATA);
            messageHandler.obtainMessage(MSG_UPDATE_MEDIA_DATA, mediaState).sendToTarget();
        }
    }

    private boolean isLegacyProtocol() {
        return dataVersion < WearPath.MediaControls.MEDIA_VERSION_SPLIT_DATA;
    }

    @Override
    public void onClientChanged(boolean clear, String clientPackageName) {
        // Clearing first keeps the old client's name, icon and artwork from leaking into the new
        // client's state.
        mediaState.clear();
        Logger2.logFormatted(TAG, "Client changed to: %s, is clear %s", clientPackageName, clear);
        if (clear) {
            sendOrClearMediaData();
        } else if (clientPackageName == null) {
            return;
        } else {
            mediaState.clientName = MediaControlsUtils.getAppName(context, clientPackageName);
            mediaState.clientPackage = clientPackageName;
            // Any failure while loading or converting the icon is logged and skipped, leaving
            // appIcon null while the rest of the data is still sent.
            try {
                Drawable icon = context.getPackageManager().getApplicationIcon(clientPackageName);
                Bitmap appIcon = toBitmap(icon);
                mediaState.appIcon = MediaControlsUtils.toAsset(appIcon);
            } catch (Exception ex) {
                Log.w(TAG, "get app icon fail for package " + clientPackageName, ex);
            }

            sendMediaData();
        }
    }

    @Nullable
    private Bitmap toBitmap(Drawable icon) {
        Bitmap appIcon = null;
        // A BitmapDrawable's bitmap is used directly; any other drawable is drawn onto a new
        // ARGB_8888 bitmap of its intrinsic size. createBitmap throws when that size is not
        // positive, and onClientChanged catches this. A null drawable yields null.
        if (icon instanceof BitmapDrawable) {
            appIcon = ((BitmapDrawable) icon).getBitmap();
        } else if (icon != null) {
            appIcon = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(appIcon);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }
        return appIcon;
    }

    @Override
    public void onMetadataChanged(@Nullable Bundle metadata, @Nullable Bitmap artwork) {
        Logger2.log(TAG, "metadata changed " + metadata + ", artwork " + artwork);
        mediaState.metadata = metadata;
        mediaState.artwork = MediaControlsUtils.toAsset(artwork);
        sendMetadataUpdate();
    }

    @Override
    public void onExtrasChanged(@Nullable Bundle extras) {
    }

    public void onStopped() {
    }

    @Override
    public void onPlayStateChanged(int state) {
        Logger2.log(TAG, "play state-" + state);
        // Only a change between playing and not playing sends an update, so a move from code 3 to
        // code 6 sends nothing because both count as playing.
        boolean wasPlaying = mediaState.playing;
        mediaState.playing = false;
        switch (state) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Codes 3 to 8 count as playing; every other code counts as not playing.
                mediaState.playing = true;
        }

        if (wasPlaying != mediaState.playing) {
            sendPlayStateUpdate();
        }
    }

    @Override
    public void onTransportFlagsChanged(int transportFlags) {
        Logger2.log(TAG, "transport flags: " + MediaControlsUtils.transportFlagsToString(transportFlags));
        // XOR is nonzero exactly when some flag bit differs, for example 0b0110 against 0b0100
        // gives 0b0010.
        int changed = (transportFlags ^ mediaState.transportFlags);
        if (changed != 0) {
            mediaState.transportFlags = transportFlags;
            sendPlayStateUpdate();
        }
    }

    /**
     * Posted to the main thread. An empty state deletes the watch items; otherwise the full media
     * data and the volume are sent again.
     */
    public void refreshClient() {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mediaState.isEmpty()) {
                    sendOrClearMediaData();
                } else {
                    sendMediaData();
                    sendVolume();
                }
            }
        });
    }

    private void sendVolume() {
        // Volume goes out as a direct message, not through MediaHandler, so it is neither
        // coalesced nor queued behind data item writes.
        final DataMap volume = MediaControlsUtils.getVolumeData(context);
        Logger2.logFormatted(TAG, "send volume for client %s/%s with volume %d/%d", mediaState.clientName,
                mediaState.clientPackage, volume.getInt("volume_current", 0),
                volume.getInt("volume_max", 0));

        if (musicCardEnabled) {
            TransmitionClient.getInstance().sendMessage("/mediacontrols/media_volume",
                    volume.toByteArray());
        }
    }

    @Override
    public void receiveMessage(final MessageDispatcher.MessageContext messageContext) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DataMap commandMap = DataMap.fromByteArray(messageContext.getMessageEvent().getData());
                // Commands are dropped when no proxy exists or when the payload does not parse as
                // a DataMap.
                if (remoteControl == null || commandMap == null) {
                    return;
                }

                String command = commandMap.getString("command");
                if (command != null) {
                    remoteControl.sendKeyPress(MediaControlsUtils.commandFromString(command));
                }

                // Integer.MIN_VALUE marks a missing rating, so any real rating value is forwarded.
                int rating = commandMap.getInt("rating", Integer.MIN_VALUE);
                if (rating != Integer.MIN_VALUE) {
                    remoteControl.setPlaybackState(rating);
                }

                if (commandMap.containsKey("music_card")) {  //卡片操作
                    musicCardEnabled = commandMap.getBoolean("music_card");
                }

                // Runs after the music_card update, so a message that turns the card on gets a
                // full resend and the volume at once; this also happens for any other command
                // while the card is on.
                if(musicCardEnabled){
                    sendMediaData();
                    sendVolume();

                }

                int volume = commandMap.getInt("volume");
                // Only single steps of +1 or -1 are applied; any other value is ignored.
                if (volume == 1 || volume == -1) {
                    remoteControl.adjustVolume(volume);
                }
            }
        });
    }

    @Override
    public boolean canHandleDataEvent(Uri uri) {
        // Only the media_info item is accepted; handleDataEvent reads the watch's protocol version
        // from it.
        return null != uri && "/mediacontrols/media_info".equals(uri.getPath());
    }

    @Override
    public void handleDataEvent(DataEvent dataEvent) {
        // Only events of type 1 update the version; all other event types are ignored.
        if (dataEvent.getEventType() == 1) {
            DataEvent2 item = dataEvent.getDataItemContent().freeze();
            final DataItemSource source = DataItemSource.fromDataItem(item);
            DataMap data = source.getDataMap();
            Logger2.logFormatted(TAG, "got data change for %s: %s", item.getUri(), data);
            // An item without a version key sets dataVersion back to 0.
            dataVersion = data.getLong("version", 0);
        }
    }

    /**
     * An inner class, so it reads the outer musicCardEnabled and calls the outer sendVolume.
     */
    public class VolumeObserver extends ContentObserver {
        Context context;
        int lastVolume;

        public VolumeObserver(Context c, Handler handler) {
            super(handler);
            context = c;
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The music stream volume at construction becomes the first baseline for comparison.
            lastVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // While the card is off, the baseline is not updated, so the first change after
            // re-enabling is compared with the older volume.
            if (!musicCardEnabled) {
                return;
            }

            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            int delta = lastVolume - currentVolume;
            // Only whether the volume changed matters; the sign of delta is not used.
            if (delta != 0) {
                sendVolume();
                lastVolume = currentVolume;
            }
        }
    }

    /**
     * Shared state between the manager, which writes it on the main thread, and MediaHandler,
     * which reads it from msg.obj. The two builder fields cache one DataItemBuilder per split
     * path, and they are reused until clear drops them.
     */
    static class MediaState {
        @Nullable
        public String clientName;
        @Nullable
        public String clientPackage;
        @Nullable
        public Asset appIcon;
        @Nullable
        public Asset artwork;
        @Nullable
        public Bundle metadata = null;
        public boolean playing = false;
        public int transportFlags;

        @Nullable
        public DataItemBuilder playStateData;
        @Nullable
        public DataItemBuilder metadataData;

        /**
         * Private, so only MediaControlsManager creates the single instance it holds.
         */
        private MediaState() {
        }

        public void clear() {
            this.clientName = null;
            this.clientPackage = null;
            this.appIcon = null;
            this.artwork = null;

            this.metadata = null;
            this.playing = false;
            this.transportFlags = 0;

            // Dropping the cached builders makes the next send start from a fresh DataMap, so keys
            // from the previous client do not carry over.
            this.playStateData = null;
            this.metadataData = null;
        }

        public boolean isEmpty() {
            // playing and the cached builders are ignored, so a state that only has playing set to
            // true still counts as empty.
            return clientName == null && clientPackage == null && appIcon == null && artwork == null && metadata == null && transportFlags == 0;
        }
    }

    /**
     * A static nested class, so it holds no reference to the manager and gets all its state
     * through msg.obj and its own context.
     */
    static class MediaHandler extends Handler {

        private final Context context;

        public MediaHandler(Context context) {
            this.context = context;
        }

        private void deleteDataItem() {
            Logger2.logFormatted(TAG, "deleteDataItem %s", MediaControlsUtils.MEDIA_DATA_URI);
            WearableApi.NODE_API.deleteDataItems(TorsazoClient.getInstance(),
                    MediaControlsUtils.MEDIA_DATA_URI);
        }

        private void deleteMetadata() {
            Logger2.logFormatted(TAG, "deleteMetadata %s and %s",
                    MediaControlsUtils.METADATA_URI, MediaControlsUtils.ARTWORK_URI);
            WearableApi.NODE_API.deleteDataItems(TorsazoClient.getInstance(),
                    MediaControlsUtils.METADATA_URI);
            WearableApi.NODE_API.deleteDataItems(TorsazoClient.getInstance(),
                    MediaControlsUtils.ARTWORK_URI);
        }

        @Deprecated
        private void sendFullMediaData(MediaState mediaState) {
            Logger2.logFormatted(TAG, "send media data for client %s/%s with playing %s, capabilities: %s, metadata %s, artwork %s, app icon %s",
                    mediaState.clientName, mediaState.clientPackage, mediaState.playing,
                    MediaControlsUtils.transportFlagsToString(mediaState.transportFlags), mediaState.metadata, mediaState.artwork, mediaState.appIcon);

            DataItemBuilder dataItemBuilder = DataItemBuilder.fromPath("/mediacontrols/media_data");
            dataItemBuilder.setUrgent();

            DataMap dataMap = dataItemBuilder.getDataMap();
            fillMediaData(dataMap, mediaState);
            fillPlayState(dataMap, mediaState);

            WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), dataItemBuilder.toPutDataRequest())
                    .setResultCallback(new ResultCallback<TorsazoDataApi.DataItemResult>() {

                @Override
                public void onResult(TorsazoDataApi.DataItemResult result) {
                    Logger2.logFormatted(TAG, "Media data update result status %s", result.getStatus());
                }
            });
        }

        private void sendPlayState(MediaState mediaState) {
            Logger2.logFormatted(TAG, "send play state for client %s/%s with playing %s, capabilities: %s",
                    mediaState.clientName, mediaState.clientPackage, mediaState.playing,
                    MediaControlsUtils.transportFlagsToString(mediaState.transportFlags));

            // The builder is created once and reused, so keys put on earlier sends stay in its
            // DataMap until they are overwritten or clear drops the builder.
            if (mediaState.playStateData == null) {
                mediaState.playStateData = DataItemBuilder.fromPath("/mediacontrols/media_play_state");
                mediaState.playStateData.setUrgent();
            }

            DataItemBuilder dataItemBuilder = mediaState.playStateData;
            fillPlayState(dataItemBuilder.getDataMap(), mediaState);

            WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), dataItemBuilder.toPutDataRequest())
                    .setResultCallback(new ResultCallback<TorsazoDataApi.DataItemResult>() {

                @Override
                public void onResult(TorsazoDataApi.DataItemResult result) {
                    Logger2.logFormatted(TAG, "Media play state update result status %s", result.getStatus());
                }
            });
        }

        private void sendMetadata(MediaState mediaState) {
            Logger2.logFormatted(TAG, "send metadata for client %s/%s with metadata %s, artwork %s, app icon %s",
                    mediaState.clientName, mediaState.clientPackage, mediaState.metadata, mediaState.artwork, mediaState.appIcon);

            // Same lazy, reused builder as sendPlayState, but for the metadata path.
            if (mediaState.metadataData == null) {
                mediaState.metadataData = DataItemBuilder.fromPath("/mediacontrols/media_metadata");
                mediaState.metadataData.setUrgent();
            }

            DataItemBuilder dataItemBuilder = mediaState.metadataData;
            fillMediaData(dataItemBuilder.getDataMap(), mediaState);

            WearableApi.NODE_API.putDataItem(TorsazoClient.getInstance(), dataItemBuilder.toPutDataRequest())
                    .setResultCallback(new ResultCallback<TorsazoDataApi.DataItemResult>() {

                @Override
                public void onResult(TorsazoDataApi.DataItemResult result) {
                    Logger2.logFormatted(TAG, "Media metadata update result status %s", result.getStatus());
                }
            });
        }

        private void fillMediaData(DataMap dataMap, MediaState mediaState) {
            if (mediaState.metadata != null) {
                // The metadata bundle is copied first, so the fixed playcontrl keys written after
                // it take precedence over any bundle keys with the same names.
                dataMap.putAll(DataMap.fromBundle(mediaState.metadata));
            }

            dataMap.putString("playcontrl.client_name", mediaState.clientName);
            dataMap.putString("playcontrl.client_pkg", mediaState.clientPackage);
            dataMap.putAsset("playcontrl.artwork", mediaState.artwork);
        }

        private void fillPlayState(DataMap dataMap, MediaState mediaState) {
            dataMap.putBoolean("playcontrl.playing",
                    mediaState.playing);
            // The current volume data is sent with each play-state write.
            dataMap.putAll(MediaControlsUtils.getVolumeData(context));
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_MEDIA_DATA:
                    sendFullMediaData((MediaState) msg.obj);
                    break;
                case MSG_DELETE_DATA_ITEM:
                    deleteDataItem();
                    break;
                case MSG_UPDATE_PLAY_STATE:
                    sendPlayState((MediaState) msg.obj);
                    break;
                case MSG_UPDATE_METADATA:
                    sendMetadata((MediaState) msg.obj);
                    break;
                case MSG_DELETE_METADATA:
                    deleteMetadata();
                    break;

                default:
                    break;
            }
        }
    }
}
