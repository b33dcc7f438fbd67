/*
 * Shows the voice recordings reported by an asynchronous load task in a list, plays one recording
 * at a time inside its own row, and offers a multi-select edit mode for rename, delete and share.
 * Data flows from loadVoiceList through VoiceRecorderLoadTask to onLoaded, which fills
 * VoiceListAdapter; getView then binds each row and can replay a pending click requested by
 * handleIntent. Playback state is shared through playingHolder and playingPosition: player
 * callbacks reach onStateChanged and refreshPlayState, which restyle that row, and progressUpdater
 * re-posts itself every 500 ms while the player reports state 2. enterSelectionMode and
 * exitSelectionMode swap the toolbar for the edit panels, and bottom-view actions arrive in
 * onActionSelected.
 */
package com.torsazo.watch.apps.recorder;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.companion.R;
import com.torsazo.companion.utils.TicwearFileProvider;
import com.torsazo.watch.TransmitionClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import speech.sdk.AppChecker;
import speech.sdk.DataItemBuilder;
import speech.sdk.DataItemSource;
import speech.sdk.DataMap;
import speech.sdk.FileShareUtils;
import speech.sdk.RecordDialog;
import speech.sdk.RecorderDataSync;
import speech.sdk.RenameDialog;
import speech.sdk.VoicePlayer;
import speech.sdk.VoiceRecorderLoadTask;

/**
 * The activity is its own listener for row play and pause buttons, edit-panel buttons, list
 * scrolling (to track which rows are on screen), player state and errors, rename results,
 * bottom-panel actions and the load task's result, so most flows start in one of these callbacks
 * and end in refreshPlayState or a list reload.
 */
public class RecorderActivity extends AppCompatActivity
        implements
        View.OnClickListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        TorsazoApiClient.ConnectionCallbacks,
        TorsazoApiClient.OnConnectionFailedListener,
        RecorderBottomView.ActionCallback,
        VoicePlayer.Listener,
        RenameDialog.OnRenameListener,
        VoiceRecorderLoadTask.Callback2 {

    /**
     * Format taking two integers, minutes then seconds, used by every time label; for 125 seconds
     * the code passes 125 / 60 = 2 and 125 % 60 = 5. It is static and read by the adapter and seek
     * listener, so it must be set (in onCreate and initViews) before any row is bound.
     */
    private static String timerFormat;
    private VoicePlayer player;
    /**
     * Shown as a toast when the player returns to state 0, taking precedence over the
     * recording-stopped toast; it is cleared whenever playback enters state 2.
     */
    private String errorMessage = null;
    /**
     * Created and registered once in onCreate, unregistered and nulled in onDestroy.
     */
    private BroadcastReceiver mediaReceiver = null;

    private ListView audioList;
    private TextView emptyView;
    private ProgressBar progressBar;
    private View disconnectedView;
    private Toolbar toolbar;

    private VoiceListAdapter adapter;
    /**
     * Stays false until onLoaded runs, so handleIntent leaves the "title" extra in place and
     * onLoaded can replay it against the filled adapter.
     */
    private boolean listLoaded;
    /**
     * Holder of the row showing the active recording. Since ListView recycles row views, this
     * holder may later be bound to another position; code checks playingPosition against the
     * visible range before writing to it, and getView re-points it when the playing row is
     * rebound.
     */
    private ViewHolder playingHolder;

    private RelativeLayout editTitlePanel;
    private TextView selectNumView;
    private TextView selectAllView;
    private RecorderBottomView bottomView;

    /**
     * Set in onPause and cleared in onResume; while true, progressUpdater skips updateProgress,
     * which is also the only place the updater re-posts itself, so the progress loop stops until
     * refreshPlayState restarts it in onResume.
     */
    private boolean paused;

    /**
     * Created on the main thread, so progressUpdater runs there and may touch views directly.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (!paused) {
                updateProgress();
            }
        }
    };

    /**
     * Adapter index of the playing row, or -1 when nothing is playing; reset to -1 when the player
     * reaches state 0 or the chosen file is missing.
     */
    private int playingPosition = -1;

    private View morePopView;
    private PopupWindow morePopup;

    private RenameDialog renameDialog;
    private View deleteDialogView;
    private AlertDialog deleteDialog;


    /**
     * When true and no errorMessage is set, reaching state 0 shows the recording-stopped toast;
     * playback start and media broadcasts clear it.
     */
    private boolean recordingStopped = false;

    /**
     * Pairs a loaded recording with its edit-mode check state; setVoices creates a fresh one per
     * recording, so a reload drops all selections.
     */
    static class SelectableItem {

        DataItemSource voice;
        boolean selected;

        public SelectableItem(DataItemSource v) {
            voice = v;
            selected = false;
        }
    }

    /**
     * In edit mode Back only leaves selection mode and consumes the key; otherwise the default
     * handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && adapter.getMode() == VoiceListAdapter.MODE_EDIT) {
            exitSelectionMode();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The player and its listener are set up before registerMediaReceiver because the receiver
        // calls player.reset; initViews must run before handleIntent, although on first creation
        // handleIntent returns early since listLoaded is false and onLoaded calls it again later.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recorder);
        player = new VoicePlayer(this);
        player.setListener(this);
        registerMediaReceiver();
        // Default result reported to a caller started for a result; nothing in this activity
        // changes it.
        setResult(RESULT_CANCELED);
        // Hardware volume keys adjust the music stream while this screen is in front, matching the
        // playback stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        timerFormat = getResources().getString(R.string.timer_format);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        actionBar.setTitle(R.string.record_title);

        initViews();
        listLoaded = false;
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Handles the "title" extra of an intent delivered to an already running instance.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recorder_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu mirrors the popup: one entry enters edit mode, another opens the recordings
        // folder in a file browser, and the home arrow finishes the activity.
        if (item.getItemId() == R.id.tv_modify) {
            enterSelectionMode();
            return true;
        } else if (item.getItemId() == R.id.tv_open) {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                Uri fileDir;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File dir = new File(FileShareUtils.recorderDir);
                    fileDir = FileProvider.getUriForFile(this, TicwearFileProvider.getAuthority(this), dir);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    fileDir = Uri.parse("file://" + FileShareUtils.recorderDir);
                }
                intent.setDataAndType(fileDir, "file/*");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("Companion:Record", "Not found file explorer", e);
                Toast.makeText(this, R.string.record_open_fail, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Once the list is loaded, selects and plays the recording whose title came in the
     * "title" extra of the intent
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String title = intent.getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            return;
        }
        // The early returns keep the extra in the intent, so onLoaded, calling this again with
        // getIntent(), can still act on it.
        if (!listLoaded) {
            return;
        }
        // Removing the extra before acting stops later reloads (after rename, delete or resume)
        // from replaying the same selection.
        intent.removeExtra("title");
        int i = adapter != null ? adapter.indexOfTitle(title) : -1;
        if (i == -1) {
            Toast.makeText(this, getResources().getString(R.string.record_play_fail), Toast.LENGTH_SHORT).show();
        } else {
            // The adapter only stores the index and rebinds; when getView reaches that row it
            // simulates a click, which starts playback, and setSelection scrolls the list so the
            // row actually gets bound.
            adapter.setPendingPosition(i);
            audioList.setSelection(i);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initViews() {
        disconnectedView = findViewById(R.id.view_disconnected);
        ((TextView) findViewById(R.id.text_disconnected_second))
                .setText(R.string.record_disconnect_second_line);
        audioList = (ListView) findViewById(R.id.audio_list);

        View header = LayoutInflater.from(getApplicationContext()).inflate(R.layout.record_list_header, null);
        // Header and footer are added as non-selectable views before setAdapter, which older
        // ListView versions require.
        audioList.addHeaderView(header, null, false);
        View footer = LayoutInflater.from(getApplicationContext()).inflate(R.layout.record_list_footer, null);
        audioList.addFooterView(footer, null, false);
        // Keeps adapter.firstVisible and adapter.lastVisible current for the on-screen checks made
        // before writing to playingHolder.
        audioList.setOnScrollListener(this);
        emptyView = (TextView) findViewById(R.id.empty);
        // The list shows this view when the adapter count is zero; its text stays empty until a
        // load finishes, so "empty" appears only after a real load.
        audioList.setEmptyView(emptyView);
        adapter = new VoiceListAdapter(this);
        audioList.setAdapter(adapter);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        timerFormat = getResources().getString(R.string.timer_format);

        editTitlePanel = (RelativeLayout) findViewById(R.id.edit_title_panel);
        findViewById(R.id.opt_select_cancle).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        selectAllView = (TextView) findViewById(R.id.opt_select_all);
        selectAllView.setOnClickListener(this);
        selectNumView = (TextView) findViewById(R.id.opt_select_num);
        bottomView = (RecorderBottomView) findViewById(R.id.record_opt_panel);
        bottomView.setSelectedCallback(this);
        morePopView = LayoutInflater.from(this).inflate(R.layout.record_main_more_pop, null);
        morePopup = new PopupWindow(morePopView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // A background drawable is needed so that outside touches and Back dismiss the popup.
        morePopup.setBackgroundDrawable(new BitmapDrawable());
        morePopup.setOutsideTouchable(true);
        morePopup.setFocusable(true);

        // Each popup entry dismisses the popup after running its action.
        morePopView.findViewById(R.id.tv_modify).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enterSelectionMode();
                morePopup.dismiss();
            }
        });

        morePopView.findViewById(R.id.tv_open).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("file://" + FileShareUtils.recorderDir));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("Companion:Record", "Not found file explorer", e);
                    Toast.makeText(RecorderActivity.this, R.string.record_open_fail,
                            Toast.LENGTH_SHORT).show();
                }
                morePopup.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Play and pause buttons carry their row's ViewHolder as a tag (set when the row is
        // inflated), which is how the click finds its row.
        int viewId = v.getId();
        if (viewId == R.id.btn_record_pause) {
            ViewHolder holder = (ViewHolder) v.getTag();
            playingHolder = holder;
            player.pause();
        } else if (viewId == R.id.btn_record_play) {
            ViewHolder holder = (ViewHolder) v.getTag();
            playingHolder = holder;
            playingPosition = holder.position;
            setHolderPlaying(playingHolder);
            // player.getProgress() is a fraction of the length, since the seek code passes
            // progress / 100f, so resuming restarts at the paused point; for example 0.4 after a
            // pause at 40 percent.
            player.playFrom(this.player.getProgress());
        } else if (viewId == R.id.app_store_title) {
            finish();
        } else if (viewId == R.id.opt_select_cancle) {
            exitSelectionMode();
        } else if (viewId == R.id.opt_select_all) {
            // Flips between select-all and deselect-all based on the adapter's own flag, then
            // updates the count and the button label to offer the opposite action next.
            adapter.toggleSelectAll();
            updateSelectCount();
            if (adapter.isAllSelected()) {
                selectAllView.setText(getResources().getString(R.string.record_opt_unselect_all));
            } else {
                selectAllView.setText(getResources().getString(R.string.record_opt_select_all));
            }
        } else if (viewId == R.id.btn_cancel) {
            this.adapter.setMode(VoiceListAdapter.MODE_NORMAL);
            exitSelectionMode();
        }
    }

    /**
     * Builds one File per selected recording under FileShareUtils.recorderDir, named by its
     * "title", and hands the list to the share helper; with no items or none selected nothing
     * happens.
     */
    private void shareSelected() {
        ArrayList<SelectableItem> selectedItems = adapter.getSelectedItems();
        if (selectedItems != null && selectedItems.size() > 0) {
            ArrayList<File> fileList = new ArrayList<File>();
            for (SelectableItem selectItem : selectedItems) {
                fileList.add(new File(FileShareUtils.recorderDir, selectItem.voice.getDataMap().getString("title")));
            }
            FileShareUtils.shareFiles(this, fileList);
        }
    }

    private void resetHolder(ViewHolder holder) {
        // Detaching the seek listener keeps a row that is no longer playing from steering the
        // player through its seek bar.
        holder.seekBar.setOnSeekBarChangeListener(null);
        holder.seekBarLayout.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.VISIBLE);
        holder.icon.setVisibility(View.GONE);
        holder.pauseButton.setVisibility(View.GONE);
        holder.rowView.setBackgroundColor(this.getResources().getColor(R.color.record_item));
        holder.title.setTextColor(getResources().getColor(R.color.text_white));
    }

    // Set row state for playing a file
    private void setHolderPlaying(ViewHolder holder) {
        holder.title.setTextColor(this.getResources().getColor(R.color.record_select));
        holder.seekBar.setOnSeekBarChangeListener(seekListener);
        holder.seekBarLayout.setVisibility(View.VISIBLE);
        holder.playButton.setVisibility(View.GONE);
        holder.icon.setVisibility(View.VISIBLE);
        holder.pauseButton.setVisibility(View.VISIBLE);
        holder.rowView.setBackgroundColor(this.getResources().getColor(R.color.record_item_select));
    }

    /**
     * Cached child views of one list row plus the recording and adapter position it currently
     * shows; position is rewritten on every bind because row views are recycled.
     */
    static class ViewHolder {

        public RelativeLayout seekBarLayout;
        public RelativeLayout infoPanel;
        public TextView title;
        public TextView duration;
        public TextView date;
        public ImageView chooseView;
        public ImageView chosenView;
        public ImageView playButton;
        public ImageView pauseButton;
        public View icon;
        public SeekBar seekBar;
        public TextView startTime;
        public TextView totalTime;
        public DataItemSource voice;
        public View rowView;
        public View line;

        public int position = -1;

    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // Runs before the connection check so an ongoing playback gets its row restyled and the
        // progress loop, stopped while paused, started again.
        refreshPlayState();
        // Every resume reloads the list when the client reports a connection; otherwise the list
        // is cleared and the empty text blanked so only the disconnected notice shows.
        if (TransmitionClient.getInstance().isConnected()) {
            loadVoiceList();
            disconnectedView.setVisibility(View.GONE);
        } else {
            disconnectedView.setVisibility(View.VISIBLE);

            adapter.clearItems();
            emptyView.setText("");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the player is stopped, so a late media broadcast
        // cannot reset a player being torn down.
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        player.stop();
        super.onDestroy();
    }

    /**
     * Any eject, unmount or mount broadcast resets the player and returns the playing row to its
     * idle look; the "file" data scheme is required because these broadcasts carry a file URI and
     * would not match the filter without it.
     */
    private void registerMediaReceiver() {
        if (mediaReceiver == null) {
            mediaReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    recordingStopped = false;
                    player.reset();
                    refreshPlayState();
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addDataScheme("file");
            registerReceiver(mediaReceiver, iFilter);
        }
    }

    /**
     * Runs only while the player reports state 2. The next run is posted before the visibility
     * check so the loop keeps going while the playing row is scrolled away. Progress is a fraction
     * scaled to the 0 to 100 seek bar, and getPosition() seconds become minutes and seconds; 75
     * seconds shows as 1 and 15.
     */
    private void updateProgress() {
        if (player.getState() == 2) {
            handler.postDelayed(progressUpdater, 500);

            if (playingHolder == null || playingPosition < 0 ||
                    playingPosition < adapter.firstVisible ||
                    playingPosition > adapter.lastVisible) {
                return;
            }
            playingHolder.seekBar.setProgress((int) (player.getProgress() * 100));
            int position = player.getPosition();
            playingHolder.startTime.setText(
                    String.format(timerFormat, position / 60, position % 60));
        }
    }

    /**
     * While the playing row is on screen and state is 2, sets the elapsed label to zero and the
     * total label from getDuration() in seconds, split like the other time labels.
     */
    private void updatePlayingTimes() {
        if (playingHolder == null || playingPosition < 0 ||
                playingPosition < adapter.firstVisible ||
                playingPosition > adapter.lastVisible) {
            return;
        }
        if (player.getState() == 2) {
            playingHolder.startTime.setText(
                    String.format(timerFormat, 0, 0));
            playingHolder.totalTime.setText(String
                    .format(timerFormat, player.getDuration() / 60, player.getDuration() % 60));
        }
    }

    /**
     * Maps the player state onto the playing row: state 2 shows pause, state 3 shows play, state 0
     * restores the row, forgets it and may show a toast. Other states change no buttons. Times and
     * the progress loop are refreshed for every state.
     */
    private void refreshPlayState() {
        int state = player.getState();
        switch (state) {
            case 2: // playing
                if (playingHolder != null) {
                    playingHolder.pauseButton.setVisibility(View.VISIBLE);
                    playingHolder.playButton.setVisibility(View.GONE);
                }
                break;
            case 3: // paused
                if (playingHolder != null) {
                    playingHolder.pauseButton.setVisibility(View.GONE);
                    playingHolder.playButton.setVisibility(View.VISIBLE);
                }
                break;
            case 0: // idle
                if (playingHolder != null) {
                    resetHolder(playingHolder);
                }

                if (playingHolder != null) {
                    playingHolder = null;
                }
                playingPosition = -1;
                // If both flags are set only the error toast appears, because the stopped toast
                // requires errorMessage to be null.
                if (recordingStopped && errorMessage == null) {
                    Toast.makeText(this, R.string.recording_stopped, Toast.LENGTH_SHORT).show();
                }
                if (errorMessage != null) {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                }

                break;
        }
        updatePlayingTimes();
        updateProgress();
    }

    @Override
    public void onStateChanged(int state) {
        // Entering state 2 clears both toast flags, so a later return to state 0 does not repeat
        // an old message.
        if (state == 2) {
            recordingStopped = false;
            errorMessage = null;
        }
        refreshPlayState();
    }

    @Override
    public void onError(int error) {
        String message;

        Resources res = getResources();

        // Code 1 shows a storage access message, codes 2 and 3 an internal error; any other code
        // is ignored. The dialog cannot be cancelled and closes only through its OK button.
        switch (error) {
            case 1:
                message = res.getString(R.string.error_sdcard_access);
                break;
            case 2:
            case 3:
                message = res.getString(R.string.error_app_internal);
                break;
            default:
                message = null;
                break;
        }
        if (message != null) {
            new AlertDialog.Builder(this)
                    .setTitle(AppChecker.getAppName(this))
                    .setMessage(message)
                    .setPositiveButton(R.string.button_ok, null)
                    .setCancelable(false)
                    .show();
        }
    }

    private void loadVoiceList() {
        // Each call starts a new task that reports back through onLoaded; the progress bar stays
        // visible until then.
        VoiceRecorderLoadTask task = new VoiceRecorderLoadTask(this, this);
        task.execute();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaded(List<DataItemSource> voiceList) {
        // listLoaded is set before the adapter check so a pending intent title can be handled on
        // the next call even if the adapter is absent.
        progressBar.setVisibility(View.GONE);
        listLoaded = true;
        if (adapter == null) {
            return;
        }
        disconnectedView.setVisibility(View.GONE);
        // The empty-list text is set only now, so a blank list before the first load shows no
        // misleading message.
        emptyView.setText(getResources().getString(R.string.list_empty));

        adapter.setVoices(voiceList);
        if (voiceList != null && voiceList.size() > 0) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            // No voice info came back from the watch, so clear the list
            adapter.clearItems();
            Log.e("RecorderActivity", "sync voice info error.");
        }
        // Replays any "title" extra that arrived before the list was loaded.
        handleIntent(getIntent());
    }

    @Override
    public void onActionSelected(int action) {
        // Bottom panel action codes: 0 renames, 1 deletes after confirmation, 2 shares the
        // selection.
        if (action == 1) {
            confirmDelete();
        } else if (action == 0) {
            showRenameDialog();
        } else if (action == 2) {
            shareSelected();
        }
    }

    private void confirmDelete() {
        ArrayList<SelectableItem> selectedItems = adapter.getSelectedItems();
        // getSelectedItems returns null for an empty list and an empty list when nothing is
        // checked; both skip the dialog.
        if (selectedItems != null && selectedItems.size() > 0) {
            showDeleteDialog();
        }
    }

    private void showRenameDialog() {
        ArrayList<SelectableItem> selectedItems = adapter.getSelectedItems();
        // Rename needs exactly one checked item; the dialog reports back through onRename.
        if (selectedItems != null && selectedItems.size() == 1) {
            renameDialog = new RenameDialog(this, selectedItems.get(0).voice, this);
            renameDialog.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode a tap only toggles the item's check state; rows call this directly with
        // their adapter index, so the index maps straight onto items.
        if (adapter.getMode() == VoiceListAdapter.MODE_EDIT) {
            SelectableItem item = (SelectableItem) adapter.getItem(position);
            item.selected = !item.selected;
            this.adapter.notifyDataSetChanged();
            updateSelectCount();
            return;
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        // A tap on the playing row pauses it when the state is 2 and otherwise resumes from the
        // current fraction; the holder is re-read from the tapped view because the stored one may
        // have been recycled.
        if (playingHolder != null && holder.position == playingPosition) {
            if (player.getState() == 2) {
                playingHolder = (ViewHolder) view.getTag();
                player.pause();
            } else {
                playingHolder = (ViewHolder) view.getTag();
                playingPosition = playingHolder.position;
                setHolderPlaying(playingHolder);
                player.playFrom(this.player.getProgress());
            }
        } else {
            // A tap on another row stops the current recording first, then binds the new row as
            // the playing one.
            player.stop();

            playingHolder = (ViewHolder) view.getTag();
            playingPosition = playingHolder.position;
            setHolderPlaying(playingHolder);
            DataItemSource item = playingHolder.voice;
            File rootFile = new File(Environment.getExternalStorageDirectory().
                    getAbsolutePath() + "/voice_recorder");
            File f = new File(rootFile, item.getDataMap().getString("title"));
            // If the recording's file is absent, the row is restored and nothing is marked as
            // playing, so the player is never given a missing file.
            if (!f.exists()) {
                resetHolder(playingHolder);
                playingHolder = null;
                playingPosition = -1;
                return;
            }
            player.play(f);
        }
    }

    @Override
    public void onConnected(Bundle arg0) {
        // Reloads the list as soon as the connection is established.
        loadVoiceList();
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    @Override
    public void onConnectionSuspended(int arg0) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (adapter != null) {
            adapter.firstVisible = firstVisibleItem;
            adapter.lastVisible = firstVisibleItem + visibleItemCount;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Inner adapter holding the recordings and the edit-mode state; it reads the activity's
     * player, playingPosition and timerFormat while binding, and rebinds rows whenever mode,
     * selection or data change.
     */
    class VoiceListAdapter extends BaseAdapter {

        public static final int MODE_NORMAL = 2;
        public static final int MODE_EDIT = 1;

        /**
         * Written by onScroll and compared against playingPosition before any write to
         * playingHolder.
         */
        int firstVisible = -1;
        int lastVisible = -1;

        private Context context;
        int mode = MODE_NORMAL;
        /**
         * Changed only by selectAll, deselectAll and resetAllSelected; toggling single items
         * leaves it as it is.
         */
        boolean allSelected = false;
        /**
         * Index whose row should be clicked on its next bind, or -1 for none.
         */
        int pendingPosition = -1;

        private List<SelectableItem> items;

        public VoiceListAdapter(Context context) {
            this.context = context;
            items = new ArrayList<SelectableItem>();
        }

        public void setMode(int mode) {
            this.mode = mode;
            // Returning to normal mode clears every check, so the next edit session starts empty.
            if (this.mode == MODE_NORMAL && items != null && items.size() > 0) {
                for (SelectableItem item : items) {
                    item.selected = false;
                }
            }
            this.notifyDataSetChanged();
        }

        public int getMode() {
            return this.mode;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates and caches a row on first use, tagging the row and both buttons with the
         * holder; then binds title, duration ("duration" in seconds, split into minutes and
         * seconds) and date ("create_time" in milliseconds). Edit mode shows check markers; normal
         * mode restores or restyles the row depending on whether it is the playing one.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.file_list_row_layout,
                        null, true);
                holder = new ViewHolder();
                holder.line = convertView.findViewById(R.id.line);
                holder.title = (TextView) convertView.findViewById(R.id.tv_main_list_title);
                holder.duration = (TextView) convertView.findViewById(R.id.audio_duartion);
                holder.date = (TextView) convertView.findViewById(R.id.audio_data);
                holder.seekBar = (SeekBar) convertView.findViewById(R.id.play_seek_bar);
                holder.startTime = (TextView) convertView.findViewById(R.id.starttime);
                holder.totalTime = (TextView) convertView.findViewById(R.id.totaltime);
                holder.playButton = (ImageView) convertView.findViewById(R.id.btn_record_play);
                holder.pauseButton = (ImageView) convertView.findViewById(R.id.btn_record_pause);
                holder.chooseView = (ImageView) convertView.findViewById(R.id.btn_choose);
                holder.chosenView = (ImageView) convertView.findViewById(R.id.btn_choose_on);
                holder.seekBarLayout = (RelativeLayout) convertView.findViewById(R.id.play_seek_bar_layout);
                holder.infoPanel = (RelativeLayout) convertView.findViewById(R.id.info_panel);
                holder.icon = convertView.findViewById(R.id.iv_icon);
                convertView.setTag(holder);
                holder.playButton.setOnClickListener(RecorderActivity.this);
                holder.playButton.setTag(holder);
                holder.pauseButton.setOnClickListener(RecorderActivity.this);
                holder.pauseButton.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.rowView = convertView;
            SelectableItem selectableItem = items.get(position);
            holder.voice = selectableItem.voice;
            DataMap df = selectableItem.voice.getDataMap();
            holder.title.setText(df.getString("title"));
            int duration = df.getInt("duration");
            String timeStr = String.format(timerFormat, duration / 60, duration % 60);
            holder.duration.setText(getString(R.string.duration) + timeStr);
            holder.date.setText(new SimpleDateFormat(getString(R.string.time_format))
                .format(new Date(df.getLong("create_time"))));

            // The divider under the last row is hidden.
            if (position == getCount() - 1) {
                holder.line.setVisibility(View.GONE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }

            if (mode == MODE_EDIT) {
                holder.icon.setVisibility(View.GONE);
                if (selectableItem.selected) {
                    holder.title.setTextColor(this.context.getResources().getColor(R.color.record_select));
                    holder.chooseView.setVisibility(View.GONE);
                    holder.chosenView.setVisibility(View.VISIBLE);
                } else {
                    holder.title.setTextColor(this.context.getResources().getColor(R.color.text_white));
                    holder.chooseView.setVisibility(View.VISIBLE);
                    holder.chosenView.setVisibility(View.GONE);
                }
            } else {
                holder.chooseView.setVisibility(View.GONE);
                holder.chosenView.setVisibility(View.GONE);
                // When the playing row is rebound into a recycled view, playingHolder is moved to
                // this holder so progress updates reach the visible row.
                if (playingPosition == position) {
                    playingHolder = holder;
                    setHolderPlaying(holder);
                    // In state 3 the row gets the play button and the paused time, total length
                    // and progress restored, since the progress loop does not run while paused.
                    if (player.getState() == 3) {
                        holder.playButton.setVisibility(View.VISIBLE);
                        holder.pauseButton.setVisibility(View.GONE);
                        int time = player.getPosition();
                        holder.startTime.setText(
                                String.format(timerFormat, time / 60, time % 60));
                        holder.totalTime.setText(
                            String.format(timerFormat, player.getDuration() / 60,
                                player.getDuration() % 60));
                        holder.seekBar.setProgress((int) (player.getProgress() * 100));

                    }
                } else {
                    resetHolder(holder);
                }
            }
            // The position is stored on the holder, which is the row's tag, so the listeners below
            // read the row's current index at click time rather than the one from when they were
            // created.
            holder.position = position;
            holder.rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final ViewHolder holder = (ViewHolder) v.getTag();
                    onItemClick(audioList, v, holder.position, 0);
                }
            });
            holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final ViewHolder holder = (ViewHolder) v.getTag();
                    return onItemLongClick(audioList, v, holder.position, 0);
                }
            });

            // The simulated click starts playback of the row requested through handleIntent;
            // clearing the index afterwards keeps later rebinds from replaying it.
            if (pendingPosition == position) {
                onItemClick(audioList, holder.rowView, holder.position, 0);
                pendingPosition = -1;
            }
            return convertView;
        }

        /**
         * Replaces all items with fresh unchecked entries and rebinds; a null or empty list leaves
         * the adapter empty.
         */
        public void setVoices(List<DataItemSource> voices) {
            items.clear();
            if (voices != null && voices.size() > 0) {
                for (DataItemSource item : voices) {
                    items.add(new SelectableItem(item));
                }
            }
            this.notifyDataSetChanged();
        }

        /**
         * Returns null when there are no items at all and a possibly empty list of checked items
         * otherwise; callers test for both.
         */
        public ArrayList<SelectableItem> getSelectedItems() {
            if (items == null || items.size() == 0) {
                return null;
            }
            ArrayList<SelectableItem> list = new ArrayList<SelectableItem>();
            for (SelectableItem item : items) {
                if (item.selected) {
                    list.add(item);
                }
            }
            return list;
        }

        public void toggleSelectAll() {
            if (allSelected) {
                deselectAll();
            } else {
                selectAll();
            }
        }

        /**
         * The flag is set even for an empty list, so the next toggle deselects.
         */
        public void selectAll() {
            allSelected = true;
            if (items == null || items.size() == 0) {
                return;
            }
            for (SelectableItem item : items) {
                item.selected = true;
            }
            this.notifyDataSetChanged();
        }

        public void deselectAll() {
            allSelected = false;
            if (items == null || items.size() == 0) {
                return;
            }
            for (SelectableItem item : items) {
                item.selected = false;
            }
            this.notifyDataSetChanged();
        }

        /**
         * Returns the index of the first item whose non-empty title equals the given one, or -1;
         * this is an adapter index, the form setPendingPosition expects.
         */
        public int indexOfTitle(String title) {
            if (items == null || items.size() == 0) {
                return -1;
            }

            for (int i = 0; i < items.size(); i++) {
                String t = items.get(i).voice.getDataMap().getString("title");
                if (!TextUtils.isEmpty(t) && t.equals(title)) {
                    return i;
                }
            }

            return -1;
        }

        public void setPendingPosition(int position) {
            this.pendingPosition = position;
            // Rebinding is what makes getView reach the pending row and click it.
            this.notifyDataSetChanged();
        }

        public boolean isAllSelected() {
            return allSelected;
        }

        /**
         * Resets only the flag, without touching item checks, so the next select-all toggle
         * selects.
         */
        public void resetAllSelected() {
            allSelected = false;
        }

        void clearItems() {
            if (items != null) {
                items.clear();
                this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shared by whichever row is playing: touching the bar pauses, releasing it resumes at
     * progress / 100f, for example 40 gives 0.4.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            player.playFrom(seekBar.getProgress() / 100f);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            player.pause();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            // Only user drags on the visible playing row update the elapsed label, computed as
            // progress times duration over 100; with a duration of 125 seconds, progress 40 gives
            // 50 seconds, shown as 0 and 50.
            if (fromUser) {
                if (playingHolder == null || playingPosition < 0 ||
                        playingPosition < adapter.firstVisible ||
                        playingPosition > adapter.lastVisible) {
                    return;
                }
                long position = progress * player.getDuration() / 100;
                String timeStr =
                        String.format(timerFormat, position / 60, position % 60);
                playingHolder.startTime.setText(timeStr);
            }
        }
    };

    @Override
    public void onRename(DataItemSource source, String newTitle) {
        renameVoice(source, newTitle);
        if (renameDialog != null) {
            renameDialog.dismiss();
        }
        exitSelectionMode();
    }

    private void renameVoice(DataItemSource source, String newTitle) {
        File rootFile = new File(Environment.getExternalStorageDirectory().
                getAbsolutePath() + "/voice_recorder");
        String originTitle = source.getDataMap().getString("title");
        File originFile = new File(rootFile, originTitle);
        File newFile = new File(rootFile, newTitle);
        // Nothing happens when the original file is gone or the new name is already taken, so an
        // existing file is never overwritten.
        if (!originFile.exists() || newFile.exists()) {
            return;
        }

        // Only after the file rename succeeds is the data item updated: a nested "rename" map
        // keeps the old and new titles, "title" takes the new name, the item is sent as urgent and
        // the list is reloaded.
        boolean success = originFile.renameTo(newFile);
        if (success) {
            DataMap df = new DataMap();
            DataMap oldDf = source.getDataMap();
            df.putString("rename_old", oldDf.getString("title"));
            df.putString("rename_new", newTitle);
            oldDf.putDataMap("rename", df);
            oldDf.putString("title", newTitle);
            DataItemBuilder builder = DataItemBuilder.fromSource(source);
            RecorderDataSync.putDataItem(builder.setUrgent().toPutDataRequest());
            loadVoiceList();
        }
    }

    private void deleteVoice(DataItemSource voice) {
        String path = voice.getDataMap().getString("title");
        String recorderDir = FileShareUtils.recorderDir;
        File f = new File(recorderDir, path);
        // A file the player is playing (state 2, same absolute path) is kept with a toast; a
        // paused one can be deleted.
        if (this.player.getState() == 2 && this.player.getFile() != null
                && f.getAbsolutePath()
                .equals(this.player.getFile().getAbsolutePath())) {
            Toast.makeText(this, R.string.recorder_file_delete_tip, Toast.LENGTH_SHORT).show();
            return;
        }
        // The file and its data item are removed separately; the data item is removed whatever
        // File.delete returns.
        f.delete();
        RecorderDataSync.deleteDataItem(voice.getUri());
    }

    /**
     * The dialog view and its buttons are created once and reused; the message is refreshed on
     * every show, and the delete button reads the selection when clicked rather than when the
     * dialog opened.
     */
    private void showDeleteDialog() {
        if (deleteDialogView == null) {
            deleteDialogView =
                    getLayoutInflater().inflate(R.layout.record_delete_dialog, null);
            deleteDialogView.findViewById(R.id.cancle).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (deleteDialog != null) {
                                deleteDialog.dismiss();
                            }
                        }
                    });
            deleteDialogView.findViewById(R.id.delete).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (deleteDialog != null) {
                                deleteDialog.dismiss();
                            }
                            ArrayList<SelectableItem> selectedItems =
                                    adapter.getSelectedItems();
                            if (selectedItems != null && selectedItems.size() > 0) {
                                for (SelectableItem item : selectedItems) {
                                    deleteVoice(item.voice);
                                }
                                // The reload runs once after all deletions, only if something was
                                // selected.
                                loadVoiceList();
                            }
                            exitSelectionMode();
                        }
                    });
            deleteDialog = new RecordDialog(this, deleteDialogView);
        }
        int selectedNum = adapter.getSelectedItems() != null ?
                adapter.getSelectedItems().size() : 0;
        TextView textView = (TextView) deleteDialogView.findViewById(R.id.content);
        // More than one selection shows the count, or a count-free message when isOverseas holds;
        // one selection gets the single-item message.
        if (selectedNum > 1) {
            String content = isOverseas() ? getString(R.string.record_dialog_delete_content_oversea)
                    : getString(R.string.record_dialog_delete_content, selectedNum);
            textView.setText(content);
        } else {
            textView.setText(R.string.record_dialog_delete_content_single);
        }


        deleteDialog.show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode a long press is consumed with no effect; otherwise it checks the pressed
        // item and enters edit mode with that item already counted.
        if (adapter.getMode() == VoiceListAdapter.MODE_EDIT) {
            return true;
        }
        SelectableItem item = (SelectableItem) adapter.getItem(position);
        item.selected = true;
        enterSelectionMode();
        return true;
    }

    private void exitSelectionMode() {
        // setMode clears every check before the panels swap back; resetting the flag keeps the
        // next select-all toggle consistent.
        adapter.setMode(VoiceListAdapter.MODE_NORMAL);

        editTitlePanel.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        bottomView.setVisibility(View.GONE);
        adapter.resetAllSelected();
    }

    private void enterSelectionMode() {
        adapter.setMode(VoiceListAdapter.MODE_EDIT);

        editTitlePanel.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.GONE);
        bottomView.setVisibility(View.VISIBLE);
        // Refreshing the count here reflects an item already checked by a long press.
        updateSelectCount();
    }

    /**
     * Shows the checked count through a plural string; the bottom panel is updated only when the
     * list has items, because getSelectedItems returns null otherwise.
     */
    private void updateSelectCount() {
        ArrayList<SelectableItem> selectedItems = adapter.getSelectedItems();
        int size = selectedItems != null ? selectedItems.size() : 0;

        selectNumView.setText(getResources().getQuantityString(R.plurals.record_select_num,
                size, size));
        if (selectedItems != null) {
            bottomView.updateSelection(selectedItems.size());
        }
    }

    /* True only when the default language is not Chinese and AppChecker.isOversea reports true */
    private boolean isOverseas() {
        return !(Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage().toLowerCase())) &&
                AppChecker.isOversea(this) ;
    }
}
