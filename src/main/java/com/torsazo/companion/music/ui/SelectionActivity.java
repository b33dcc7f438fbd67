/*
 * Multi-select screen that returns the chosen track paths to its caller. The caller passes the
 * track list and, optionally, preselected paths as JSON strings in the "musics" and "selected"
 * extras. The adapter's selection stream then keeps the title, the delete button and the
 * select-all menu item in step. Confirming the delete finishes with RESULT_OK and the selected
 * paths under "selected"; leaving any other way sets no result here.
 */
package com.torsazo.companion.music.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.R;
import com.torsazo.log.page.PageTracker;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.CompanionTracker;
import speech.sdk.ConfirmDialog;
import speech.sdk.Logger4;
import speech.sdk.MusicTrack;
import speech.sdk.PageTrackedActivity;
import speech.sdk.SelectionAdapter;
import speech.sdk.ViewObservables;

import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

public class SelectionActivity extends PageTrackedActivity {

    /**
     * Starts as an empty subscription, so onDestroy can unsubscribe even when onCreate returned
     * early.
     */
    private Subscription subscription;

    private Button deleteButton;
    private SelectionAdapter musicAdapter;
    private ConfirmDialog confirmDialog;

    /**
     * Holds the number of tracks listed; it is compared with the selection size to choose the menu
     * title.
     */
    private int selectedCount;
    /**
     * Mirrors the latest adapter selection. It is an ArrayList because deleteSelected puts it into
     * the result intent with putStringArrayListExtra.
     */
    private final ArrayList<String> selectedPaths = new ArrayList<>();

    public SelectionActivity() {
        subscription = Subscriptions.empty();
    }

    @Override
    public PageTracker getPageTracker() {
        return CompanionTracker.getInstance().getPageTracker("music");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_with_action_bar);
        setupToolbar(R.id.toolbar);

        Intent intent = getIntent();
        // Without an intent or the "musics" extra there is nothing to list, so the screen closes
        // at once.
        if (intent == null || !intent.hasExtra("musics")) {
            Logger4.tag("music.ui.act.select").e("Invalid intent, can't select");
            finish();
            return;
        }
        String musicArray = intent.getStringExtra("musics");
        String selectedArray = intent.getStringExtra("selected");

        List<MusicTrack> musicList = JSON.parseArray(musicArray, MusicTrack.class);
        // The "selected" extra is optional; a null or empty result just means nothing is
        // preselected (checked below).
        List<String> selected = JSON.parseArray(selectedArray, String.class);
        if (musicList == null || musicList.isEmpty()) {
            Logger4.tag("music.ui.act.select").e("Music is empty, can't select");
            finish();
            return;
        }
        selectedCount = musicList.size();

        ViewGroup root = (ViewGroup) findViewById(R.id.container);
        musicAdapter = new SelectionAdapter();
        musicAdapter.setItems(musicList);
        View view = getLayoutInflater()
                .inflate(R.layout.music_fragment_selection_list, root);
        RecyclerView listView = ViewObservables.findView(view, android.R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(musicAdapter);

        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteConfirm();
            }
        });

        // startWith sets the title and the disabled button before any user change. Subscribing
        // before the preselection is applied means any change event it produces is not missed.
        subscription = musicAdapter.getSelectionChanges()
                .startWith(new ArrayList<String>())
                .subscribe(new Action1<List<String>>() {
                    @Override
                    public void call(List<String> selectedPaths) {
                        updateSelection(selectedPaths);
                    }
                });
        if (selected != null && !selected.isEmpty()) {
            musicAdapter.setSelectedPaths(selected);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        subscription.unsubscribe();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.music_menu_selection, menu);
        MenuItem selectAllItem = menu.findItem(R.id.action_select_all);
        // Shows "select none" only when every listed track is selected, and otherwise "select
        // all". For example, with 5 tracks and 5 selected the item reads select none; with 4
        // selected it reads select all.
        selectAllItem.setTitle(selectedPaths.size() == selectedCount
                ? R.string.music_btn_select_none : R.string.music_btn_select_all);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select_all) {
            // The action comes from the item's current title, so the title set in
            // onCreateOptionsMenu is the only record of which way the toggle goes.
            if (getString(R.string.music_btn_select_all).equals(item.getTitle())) {
                musicAdapter.selectAll();
            } else {
                musicAdapter.clearSelection();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateSelection(List<String> paths) {
        Logger4.tag("music.ui.act.select").d("Selected %d musics", paths.size());

        // Update UI
        String title = getString(R.string.music_list_selection_title, paths.size());
        setTitle(title);
        // Copies the emitted paths rather than keeping the list reference, so the result intent
        // holds this snapshot.
        selectedPaths.clear();
        selectedPaths.addAll(paths);
        deleteButton.setEnabled(!selectedPaths.isEmpty());
        // Invalidating the menu makes onCreateOptionsMenu run again, so the toggle title follows
        // the new selection count.
        invalidateOptionsMenu();
    }

    private void showDeleteConfirm() {
        // The dialog is built once, on first need, and reused; unlike the disconnect dialog, it
        // can be cancelled.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this);
            String message = getString(R.string.music_list_delete_confirm);
            confirmDialog.setMessage(message);
            String cancel = getResources().getString(R.string.music_list_delete_confirm_cancel);
            String submit = getResources().getString(R.string.music_list_delete_confirm_ok);
            confirmDialog.setButtons(cancel, submit);
            confirmDialog.setCanceledOnTouchOutside(true);
            confirmDialog.setCancelable(true);
            confirmDialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
                @Override
                public void onSubmit() {
                    // Submitting returns the selection to the caller and finishes; cancelling only
                    // closes the dialog.
                    deleteSelected();
                    confirmDialog.dismiss();
                }

                @Override
                public void onCancel() {
                    confirmDialog.dismiss();
                }
            });
        }
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    private void deleteSelected() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("selected", selectedPaths);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
