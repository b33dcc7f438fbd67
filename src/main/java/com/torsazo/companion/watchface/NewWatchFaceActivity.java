/*
 * Shows the watch faces reported by the connected watch as a three-column grid, followed by one
 * download tile, and lets the user switch, hide, delete or configure faces. Each onResume, when
 * the transmission client is connected, starts a WatchFaceLoadTask whose callback
 * onWatchFacesLoaded sorts the result and hands it to WatchFaceAdapter; onPause cancels a running
 * task. Taps and dialog actions send messages through TransmitionClient and update the adapter's
 * list in place. The static currentWatchFace key is shared by the activity, the adapter and a
 * local broadcast receiver, and decides which tile is drawn selected. Previews load through Glide
 * with a pass-through model loader and an asset-reading decoder.
 */
package com.torsazo.companion.watchface;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.bumptech.glide.load.resource.file.FileToStreamDecoder;
import com.bumptech.glide.signature.StringSignature;
import com.bumptech.glide.util.Util;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.Asset;
import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.WatchFacesDataSetting;
import com.torsazo.companion.bean.WatchFaceMessage;
import com.torsazo.companion.view.WatchFacePreviewImageView;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.util.AssetUtil;
import com.torsazo.wear.util.ImageUtils;
import com.torsazo.wear.util.ParcelableUtils;
import com.torsazo.wear.watchface.WatchFaceCompanionConfigUtil;
import com.torsazo.wear.watchface.WatchFaceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import speech.sdk.AppChecker;
import speech.sdk.BaseActivity;
import speech.sdk.DataEventBuffer;
import speech.sdk.JsonParser;
import speech.sdk.Logger2;
import speech.sdk.TorsazoDataApi;
import speech.sdk.PreviewTransformation;
import speech.sdk.WatchFaceDialog;
import speech.sdk.WatchFaceLoadResult;
import speech.sdk.WatchFaceLoadTask;
import speech.sdk.WatchFaceUtils;
import speech.sdk.WearableApi;

/**
 * Registered as a node listener only between onResume and onPause; its onDataChanged body is
 * empty.
 */
public class NewWatchFaceActivity extends BaseActivity implements TorsazoDataApi.DataListener,
    WatchFaceLoadTask.WatchFaceLoadCallback {

    private final static String TAG = "NewWatchFaceActivity";
    /**
     * Bundle key that keeps peerId across recreation so the next load task is created with the
     * last known peer.
     */
    private final static String KEY_PEER_ID = "state_peer_id";

    /**
     * Sorts by ascending sortPosition and breaks ties by case-insensitive display name; for
     * example (1,"Zed"), (2,"Beta"), (2,"alpha") ends up as Zed, alpha, Beta.
     */
    private static final Comparator<WatchFaceInfo> WATCH_FACE_COMPARATOR = new Comparator<WatchFaceInfo>() {
        @Override
        public int compare(WatchFaceInfo lhs, WatchFaceInfo rhs) {

            if(lhs.sortPosition > rhs.sortPosition){
                return 1;
            }else if(lhs.sortPosition == rhs.sortPosition){
                return lhs.mDisplayName.compareToIgnoreCase(rhs.mDisplayName);
            }else{
                return -1;
            }
        }
    };

    private RecyclerView recyclerView;
    private WatchFaceAdapter adapter;
    private WatchFaceLoadTask loadTask;
    private ProgressBar progressBar;

    private String peerId;
    /**
     * Becomes true only after a non-null load result; the delayed spinner runnable reads it so the
     * bar is not shown once data has arrived.
     */
    private boolean loaded;

    private LocalBroadcastManager broadcastManager;
    private View disconnectedView;
    /**
     * Unique sequence of the face currently shown on the watch; being static, the nested static
     * adapter reads and writes it directly, and every instance of this activity sees the same
     * value.
     */
    private static String currentWatchFace;

    // watchfacepreview dialog related
    private WatchFaceDialog watchFaceDialog;
    /**
     * Acts only while the transmission client is connected; otherwise the dialog action is dropped
     * and mVisibility is left as it was.
     */
    private WatchFaceDialog.WatchFaceActionListener dialogListener = new WatchFaceDialog.WatchFaceActionListener() {
        @Override
        public void onWatchFaceAction(WatchFaceInfo watchFaceInfo, int action) {
            if (TransmitionClient.getInstance().isConnected()) {
                if (Logger2.isDebugEnabled()) {
                    Log.d(TAG, "watchface visibility change previous is " + watchFaceInfo.mVisibility
                            + ", current is " + action);
                }
                // The action code is stored as the new visibility before isDeleted is checked, so
                // isDeleted answers for the requested action rather than the old state.
                watchFaceInfo.mVisibility = action;
                if (watchFaceInfo.isDeleted()) {
                    // Known faces are removed from the grid and the change is sent to the watch;
                    // any other face is treated as an installed package, so the platform uninstall
                    // screen is opened via ACTION_DELETE with a package URI and the grid is left
                    // untouched here.
                    if (WatchFaceUtils.isKnownWatchFace(watchFaceInfo)) {
                        adapter.updateWatchFace(watchFaceInfo);
                        TransmitionClient.getInstance().sendMessage("/companion/watchface_visibility_change",
                                ParcelableUtils.marshall(watchFaceInfo));
                    } else {
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        intent.setData(Uri.fromParts("package", watchFaceInfo.mComponentName.getPackageName(), null));
                        startActivity(intent);
                    }
                } else {
                    // Non-deleting actions, such as hiding, redraw the tile and send the
                    // marshalled info so the watch applies the same visibility.
                    adapter.updateWatchFace(watchFaceInfo);
                    TransmitionClient.getInstance().sendMessage("/companion/watchface_visibility_change",
                            ParcelableUtils.marshall(watchFaceInfo));
                }
            }
        }
    };

    BroadcastReceiver currentWatchFaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only a broadcast carrying a non-null key changes the selection; the whole grid is
            // redrawn because the selected state is worked out per tile in onBindViewHolder.
            if (intent.getAction().equals("action_current_watchface")) {
                if (intent.getExtras().getString("current_watchface_key", null) != null) {
                    NewWatchFaceActivity.currentWatchFace = intent.getExtras().getString("current_watchface_key", null);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_watchface);
        // On a first launch peerId stays null until a successful load supplies one.
        if (savedInstanceState != null) {
            peerId = savedInstanceState.getString(KEY_PEER_ID);
        }
        initViews();
        // The stored current face is read before the receiver is registered, so the first bind
        // already highlights it.
        loadCurrentWatchFace();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_current_watchface");
        // Registered in onCreate and removed in onDestroy, so selection updates also arrive while
        // the activity is paused.
        broadcastManager.registerReceiver(currentWatchFaceReceiver, intentFilter);
    }

    private void loadCurrentWatchFace() {
        currentWatchFace = WatchFacesDataSetting.getInstance(getApplicationContext()).getCurrentWFName();
    }


    private void initViews() {
        setTitle(R.string.watchfaces_center_title);
        loaded = false;
        recyclerView = (RecyclerView) findViewById(R.id.watchface_recycler_view);
        disconnectedView = findViewById(R.id.view_disconnected);
        disconnectedView.setVisibility(View.GONE);
        TextView disconnectedSecond = (TextView) findViewById(R.id.text_disconnected_second);
        disconnectedSecond.setText(R.string.watchface_disconnect_second_line);

        progressBar = (ProgressBar) findViewById(R.id.watchface_progress_bar);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        // Four pixels on every side of each tile, which puts eight pixels between neighbouring
        // tiles and four at the grid edge.
        recyclerView.addItemDecoration(new GridSpacingDecoration(4, 4));
        Handler handler = new Handler();
        // The spinner appears only if, after 500 ms, no result has arrived and the disconnected
        // view is not showing, so quick loads never flash the bar.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loaded && progressBar != null && disconnectedView.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }, 500);
        adapter = new WatchFaceAdapter(this, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so the listener is attached only while the
        // activity is in the foreground.
        WearableApi.NODE_API.addListener(TorsazoClient.getInstance(), this);
        // Connection state is checked only here; when disconnected no load is started and the
        // disconnected view replaces the grid.
        if (TransmitionClient.getInstance().isConnected()) {
            disconnectedView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Does nothing if a load task is already running.
            loadWatchFaces();
        } else {
            disconnectedView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_PEER_ID, peerId);
        super.onSaveInstanceState(outState);
    }

    public void setWatchFace(WatchFaceInfo watchFaceInfo) {
        showWatchFaceOnWatch(watchFaceInfo);
        if (Logger2.isDebugEnabled()) {
            Log.d(TAG, "setWatchFace");
        }
    }

    public void showWatchFaceOnWatch(WatchFaceInfo watchFaceInfo) {
        // The face is named to the watch by its unique sequence, the same key kept in
        // currentWatchFace, wrapped in a WatchFaceMessage and sent as JSON.
        String data = watchFaceInfo.getUniqSequence();
        WatchFaceMessage msg = new WatchFaceMessage();
        msg.setMessage(data);
        TransmitionClient.getInstance().sendMessage("/watchface/change_current_watch", JsonParser.toJson(msg));
        if (Logger2.isDebugEnabled()) {
            Log.d(TAG, "showWatchFaceOnWatch");
        }
    }

    @Override
    public void onPause() {
        // Cancelling also clears loadTask, so the next onResume starts a fresh load instead of
        // waiting on a stopped one.
        cancelLoading();
        WearableApi.NODE_API.removeListener(TorsazoClient.getInstance(), this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(currentWatchFaceReceiver);
        if (watchFaceDialog != null) {
            watchFaceDialog.dismiss();
            watchFaceDialog = null;
        }
    }

    /*********************
     * WatchFace load task management methods *
     **********************/
    private void loadWatchFaces() {
        // At most one load runs at a time; the field is cleared by cancelLoading and by
        // onWatchFacesLoaded.
        if (loadTask == null) {
            loadTask = new WatchFaceLoadTask(this, TorsazoClient.getInstance(),
                    this, peerId);
            loadTask.execute();
        }
    }

    private void cancelLoading() {
        if (loadTask != null) {
            // Requests the task to stop, interrupting it if running, and drops the reference.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onWatchFacesLoaded(WatchFaceLoadResult result, String peerId) {
        // Cleared first so a later onResume can start a new load whether this result succeeded or
        // not.
        loadTask = null;
        if (Logger2.isDebugEnabled()) {
            Log.d(TAG, "onWatchFacesLoaded!!!!");
            if (result != null && result.watchFaces != null) {
                for (WatchFaceInfo info : result.watchFaces) {
                    Log.d(TAG, String.valueOf(info));
                }
            }
        }

        if (adapter == null) {
            Log.w(TAG, "mAdapter = null.");
            return;
        }
        // A non-null result fades the grid in from half to full opacity over 300 ms and hides the
        // spinner; a null result empties the grid.
        if (result != null) {
            // The peer id from the result replaces the stored one and is later put into config
            // intents.
            this.peerId = peerId;
            loaded = true;
            recyclerView.setAlpha(0.5f);
            progressBar.setVisibility(View.GONE);
            recyclerView.animate().setDuration(300).alpha(1.0f).start();
            if (result.componentNames == null) {
                if (Logger2.isDebugEnabled()) {
                    Log.e(TAG, "dataitem has not hide watchface.");
                }
            } else {
                // Each listed component is recorded in the adapter's changed set unless it is the
                // one the user last tapped.
                adapter.updateComponents(result.componentNames);
            }
            // An empty or missing list asks the watch to resync, yet is still handed to the
            // adapter, so the grid shows no tiles, not even the download tile, until a later load.
            if (result.watchFaces == null || result.watchFaces.size() <= 0) {
                // resync
                TransmitionClient.getInstance().sendMessage("/companion/sync_watchface_info", "");
            } else {
                // Sorted here because the adapter keeps entries in the order given.
                Collections.sort(result.watchFaces, WATCH_FACE_COMPARATOR);
            }
            adapter.setWatchFaces(result.watchFaces, peerId);
        } else {
            adapter.clear();
            Log.e(TAG, "sync watchface info error.");
        }
    }

    /**
     * View holder for a watch face grid item.
     */
    public static class WatchFaceViewHolder extends RecyclerView.ViewHolder {

        protected WatchFacePreviewImageView preview;
        protected TextView nameView;
        protected ImageView configView;
        protected ImageView invisibleView;
        protected View container;

        /**
         * Looks up the tile's views once so binding only reassigns their content.
         */
        public WatchFaceViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.watchfacesItemLayout);
            preview = (WatchFacePreviewImageView) itemView.findViewById(R.id.WatchfacesImage);
            nameView = (TextView) itemView.findViewById(R.id.WatchfacesName);
            configView = (ImageView) itemView.findViewById(R.id.iv_diy_watchface);
            invisibleView = (ImageView) itemView.findViewById(R.id.icon_invisible);
        }
    }

    /**
     * The adapter for the RecyclerView
     */
    static class WatchFaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        /**
         * Glide cache signature: the flattened component name plus the preview asset's digest when
         * there is one, so a new preview for the same component is not served from cache.
         */
        private static String getWatchFaceKey(WatchFaceInfo data) {
            String watchFaceKey = data.mComponentName.flattenToString();
            if (data.mPreviewImageAsset != null) {
                watchFaceKey += data.mPreviewImageAsset.getDigest();
            }
            return watchFaceKey;
        }

        private Context context;
        private NewWatchFaceActivity activity;
        private List<WatchFaceInfo> watchFaces;
        /**
         * Components named by a load result; filled by updateComponent.
         */
        private Set<ComponentName> changedComponents = new HashSet<ComponentName>();
        /**
         * Component of the last tile tapped; updateComponent skips it.
         */
        private ComponentName selectedComponent;
        private String peerId;


        public WatchFaceAdapter(Context context, NewWatchFaceActivity activity) {
            this.context = context;
            this.activity = activity;
            this.watchFaces = new ArrayList<WatchFaceInfo>();
        }

        /**
         * Linear search with matchesComponent; returns -1 when no entry matches.
         */
        private int indexOfComponent(ComponentName component) {
            final int n = watchFaces.size();
            for (int i = 0; i < n; i++) {
                WatchFaceInfo wfi = watchFaces.get(i);
                if (wfi.matchesComponent(component)) {
                    return i;
                }
            }

            return -1;
        }

        private void updateComponents(List<ComponentName> watchFaceComponents) {
            if (watchFaceComponents != null) {
                for (ComponentName name : watchFaceComponents) {
                    updateComponent(name);
                }
            }
        }

        private void updateComponent(ComponentName component) {
            // The last tapped component is skipped with a warning and gets no change notice.
            if (selectedComponent != null && selectedComponent.equals(component)) {
                Log.w(TAG, component + "is hidden");
                return;
            }
            changedComponents.add(component);
            notifyItemChanged(indexOfComponent(component));
        }

        private void updateWatchFace(WatchFaceInfo watchFaceInfo) {
            // The info reaches here from onBindViewHolder through the dialog, so it is an element
            // of this list.
            int position = watchFaces.indexOf(watchFaceInfo);

            if (watchFaceInfo.isDeleted()) {
                watchFaces.remove(position);
                // When the last face goes, the count drops from 2 to 0 because the download tile
                // disappears too, which a single notifyItemRemoved would not describe, so the
                // whole set is refreshed.
                if (watchFaces.isEmpty()) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRemoved(position);
                }
            } else {
                notifyItemChanged(position);
                watchFaces.set(position, watchFaceInfo);
            }
        }

        void clear() {
            if (watchFaces != null) {
                watchFaces.clear();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount(){
            // Faces plus one trailing download tile when there is at least one face; 5 faces give
            // 6 items with the tile at position 5, and 0 faces give 0 items.
            int count = watchFaces.size();
            if(count > 0){
                count += 1;
            }
            return count;
        }
        @Override
        public int getItemViewType(int position){
            // Type 0 is a face tile; type 1 is only the download tile at position
            // watchFaces.size().
            return position < watchFaces.size() ? 0 : 1;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof WatchFaceViewHolder){
                WatchFaceViewHolder watchFaceViewHolder = (WatchFaceViewHolder)holder;
                final WatchFaceInfo info = watchFaces.get(position);
                final View container = watchFaceViewHolder.container;
                final WatchFacePreviewImageView preview = watchFaceViewHolder.preview;
                final TextView nameView = watchFaceViewHolder.nameView;
                final ImageView configView = watchFaceViewHolder.configView;
                // Hidden faces are dimmed to 30% and lose the tap handler, while the long-press
                // handler below is still attached so the dialog stays reachable.
                if (info.isInvisible()) {
                    preview.setAlpha(0.3f);
                    watchFaceViewHolder.invisibleView.setVisibility(View.VISIBLE);
                    preview.setOnClickListener(null);
                } else {
                    preview.setAlpha(1.0f);
                    watchFaceViewHolder.invisibleView.setVisibility(View.GONE);
                    preview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the face already current does nothing; otherwise the
                            // selection is updated locally as the request is sent, and every tile
                            // is redrawn to move the highlight.
                            if(!info.getUniqSequence().equals(currentWatchFace)){
                                selectedComponent = info.mComponentName;
                                currentWatchFace = info.getUniqSequence();
                                activity.setWatchFace(info);
                                notifyDataSetChanged();
                            }

                        }
                    });
                }
                preview.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        activity.showWatchFaceDialog(info, preview);
                        return true;
                    }
                });
                // The config icon shows only for configurable faces, and its click checks the flag
                // again before acting.
                configView.setVisibility(info.isConfigable ? View.VISIBLE : View.GONE);
                configView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (info.isConfigable) {
                            try {
                                // The intent comes from the face's config action and carries the
                                // component and peer id; known faces also get a "package/class"
                                // string and their display name as title. Any exception while
                                // building or launching is caught and the tap has no effect.
                                Intent configIntent =WatchFaceCompanionConfigUtil.buildLaunchCompanionConfigActivityIntent(info.mConfigAction);
                                configIntent.putExtra("android.support.wearable.watchface.extra.WATCH_FACE_COMPONENT", info.mComponentName);
                                configIntent.putExtra("android.support.wearable.watchface.extra.PEER_ID", peerId);
                                if (WatchFaceUtils.isKnownWatchFace(info)) {
                                    configIntent.putExtra("package_name", info.mComponentName.getPackageName() + "/" + info.mComponentName.getClassName());
                                    // there we use display name as the title
                                    configIntent.putExtra("title_name", info.mDisplayName);
                                }
                                activity.startActivity(configIntent);
                            } catch (Exception e) {
                            }
                        }
                    }
                });

                // The asset itself is the Glide model, PreviewAssetLoader decodes it to a bitmap,
                // the disk cache writes it with BitmapEncoder and reads it back through the stream
                // decoder, PreviewTransformation is applied, and getWatchFaceKey keys the cache.
                Glide.with(activity)
                        .using(new PassThroughModelLoader<Asset>(), Asset.class)
                        .from(Asset.class)
                        .as(Bitmap.class)
                        .decoder(new PreviewAssetLoader())
                        .cacheDecoder(new FileToStreamDecoder<Bitmap>(new StreamBitmapDecoder(activity)))
                        .encoder(new BitmapEncoder())
                        .load(info.mPreviewImageAsset)
                        .transform(new Transformation[]{new PreviewTransformation(activity)})
                        .signature(new StringSignature(getWatchFaceKey(info)))
                        .into(preview);

                String name = info.mDisplayName;
                // Names longer than 15 characters keep their first 14 plus "...", so a
                // 20-character name becomes a 17-character label; a 15-character name is shown
                // whole.
                if (name.length() > 15) {
                    name = name.substring(0, 14) + "...";
                }
                nameView.setText(name);
                // Selection state is recomputed on every bind from currentWatchFace, which is why
                // changes to it are followed by notifyDataSetChanged.
                if (currentWatchFace != null && currentWatchFace.equals(info.getUniqSequence())) {
                    container.setSelected(true);
                } else {
                    container.setSelected(false);
                }
            }else if(holder instanceof DownloadViewHolder){
                ((DownloadViewHolder)holder).downloadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 启动应用商店
                        Intent launchIntent = context.getPackageManager()
                                .getLaunchIntentForPackage(
                                        "com.torsazo.appstore");
                        // With the store app installed it is launched with source and target
                        // extras; otherwise BrowserActivity opens a download page.
                        if (launchIntent != null) {
                            launchIntent.putExtra("source", "ticwear_companion");
                            launchIntent.putExtra("target","watchface_download");
                            context.startActivity(launchIntent);
                        } else { //跳转到browser
                            Intent browserIntent = new Intent(context,
                                    BrowserActivity.class);
                            // AppChecker picks the URL: a string resource for overseas users, a
                            // fixed page for everyone else.
                            if (AppChecker.isOversea(context)) {
                                browserIntent.putExtra("url",
                                        context.getString(R.string.oversea_store_url));
                            } else {
                                browserIntent
                                        .putExtra(
                                                "url",
                                                "http://cdn.download.example/h5/app_download/index.html");
                            }
                            browserIntent.putExtra("key_title",
                                    context.getString(R.string.title_appstore));
                            context.startActivity(browserIntent);
                        }
                    }
                });
            }
        }

        /**
         * Copies entries into the adapter's own list, dropping any with a null component or an
         * empty package name and logging its display name; the peer id is kept for config intents.
         */
        void setWatchFaces(List<WatchFaceInfo> watchFaces, String peerId) {
            this.watchFaces.clear();
            if (watchFaces != null) {
                for (WatchFaceInfo watchFaceInfo : watchFaces) {
                    if (watchFaceInfo.mComponentName != null &&
                            !TextUtils.isEmpty(watchFaceInfo.mComponentName.getPackageName())) {
                        Logger2.debug(TAG, "collect watchface : %s", watchFaceInfo.mComponentName.toString());
                        this.watchFaces.add(watchFaceInfo);
                    } else {
                        Logger2.warn(TAG, "do not collect the empty watchface displayname : %s", watchFaceInfo.mDisplayName);
                    }
                }
            }
            this.peerId = peerId;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // View type 0 inflates a face tile; any other type inflates the download tile.
            if(viewType == 0) {
                View itemView = inflater.inflate(R.layout.gridview_watchfaces_item, parent, false);
                return new WatchFaceViewHolder(itemView);
            }else{
                View itemView = inflater.inflate(R.layout.watchfaces_download_item, parent, false);
                DownloadViewHolder holder = new DownloadViewHolder(itemView);
                return holder;
            }
        }
    }


    /**
     * Lets Glide take an object as its own data: the fetcher returns the model at once and has
     * nothing to clean up or cancel. The private constructor is still reachable from the enclosing
     * activity.
     */
    static class PassThroughModelLoader<T> implements ModelLoader<T, T> {
        private PassThroughModelLoader() {
        }

        @Override
        public DataFetcher<T> getResourceFetcher(final T model, int width, int height) {
            return new DataFetcher<T>() {
                @Override
                public T loadData(Priority assignedPriority) throws Exception {
                    return model;
                }

                @Override
                public void cleanup() {
                }

                @Override
                public String getId() {
                    // The same id for every model; per-face cache distinction comes from the
                    // StringSignature set in onBindViewHolder.
                    return "PassThroughDataFetcher";
                }

                @Override
                public void cancel() {
                }
            };
        }
    }

    static class PreviewAssetLoader implements ResourceDecoder<Asset, Bitmap> {

        /**
         * Taken once per decoder; onBindViewHolder builds a new decoder for each bind.
         */
        private final TorsazoApiClient apiClient = TorsazoClient.getInstance();

        public PreviewAssetLoader() {
        }

        /**
         * Loads the bitmap synchronously from the asset. If it comes back null, a sync request is
         * sent and null is returned, so every load that yields no bitmap
         * sends another sync request.
         */
        @Override
        public Resource<Bitmap> decode(Asset source, int width, int height) {
            final Bitmap bitmap = AssetUtil.loadBitmapFromAsset(apiClient, source);
            if (bitmap == null) {
                Logger2.info(TAG, "Preview image is null, we should sync watch face info.");
                TransmitionClient.getInstance().sendMessage("/companion/sync_watchface_info", "");
                return null;
            }
            return new Resource<Bitmap>() {

                @Override
                public Bitmap get() {
                    return bitmap;
                }

                @Override
                public int getSize() {
                    // Reports the bitmap's byte size with Glide's Util so cache accounting matches
                    // the real allocation.
                    return Util.getBitmapByteSize(bitmap);
                }

                // Empty, so the bitmap is not returned to any pool and is left to garbage
                // collection.
                @Override
                public void recycle() {

                }
            };
        }

        @Override
        public String getId() {
            return "PreviewFromAsset";
        }
    }

    /**
     * The dialog is built once and reused; each call sets the face, the current key and a bitmap
     * taken from the tile's view before showing it.
     */
    private void showWatchFaceDialog(WatchFaceInfo watchFaceInfo, ImageView preview) {
        if (watchFaceDialog == null) {
            watchFaceDialog = new WatchFaceDialog(this, R.style.WatchFaceDialogStyle);
            watchFaceDialog.setActionListener(dialogListener);
        }
        watchFaceDialog.setWatchFace(watchFaceInfo);
        watchFaceDialog.setLastSequence(currentWatchFace);
        watchFaceDialog.setPreviewBitmap(ImageUtils.getBitmapFromView(preview));
        watchFaceDialog.show();
    }


    /**
     * Spacing decoration for the RecyclerView
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int verticalSpacing;
        private int horizontalSpacing;

        public GridSpacingDecoration(int verticalSpacing, int horizontalSpacing){
            this.verticalSpacing = verticalSpacing;
            this.horizontalSpacing = horizontalSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            // Span size and span index come from the grid's layout params when present; otherwise
            // the view position serves as index with a span size of 1.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            int spanCount = 1;
            int spanIndex = params.getViewPosition();
            if (params instanceof GridLayoutManager.LayoutParams) {
                spanCount = ((GridLayoutManager.LayoutParams) params).getSpanSize();
                spanIndex = ((GridLayoutManager.LayoutParams) params).getSpanIndex();
            }

            // Items with a span size below 1 or a negative span index get no offset; every other
            // item gets the same margins on all four sides.
            if (spanCount < 1 || spanIndex < 0) {
                return;
            }

            outRect.left = horizontalSpacing;
            outRect.right = horizontalSpacing;
            outRect.top = verticalSpacing;
            outRect.bottom = verticalSpacing;
        }
    }
    /**
     * Holds the download tile's single image view; onBindViewHolder attaches its click handler on
     * each bind.
     */
    public static class DownloadViewHolder extends RecyclerView.ViewHolder{
        protected ImageView downloadView;
        public DownloadViewHolder(View itemView) {
            super(itemView);
            downloadView = (ImageView)itemView.findViewById(R.id.download_iv);
        }
    }
}
