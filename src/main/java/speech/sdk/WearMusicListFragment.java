/*
 * Shows the tracks on the watch together with those being transferred, the watch storage usage,
 * and an empty view when both lists are empty. Streams from the view model feed the combined
 * adapter. Adapter events lead to a copy request on Stop or open a selection activity for
 * deletion. The add-music button asks the parent fragment to switch to the phone list. A selection
 * result that arrives while no view model is bound is kept in pendingSelection and applied on the
 * next bind.
 */
package speech.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.R;
import com.torsazo.companion.music.pojo.StorageAction;
import com.torsazo.companion.music.ui.SelectionActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func2;

public class WearMusicListFragment extends BaseMusicFragment
        implements ViewModelHost<WearStorageViewModel> {
    /**
     * Null while unbound. The action handler and onActivityResult read it.
     */
    private WearStorageViewModel viewModel;
    private CombinedMusicAdapter adapter;
    private View emptyView;
    private Button addMusicButton;

    /**
     * Paths chosen for deletion that came back while no view model was bound.
     */
    private List<String> pendingSelection;

    private final SubscriptionHolder subscriptions = new SubscriptionHolder(this);

    @Override
    @NonNull
    protected ViewModel createViewModel() {
        return new WearStorageViewModel(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_fragment_wear_music_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = findById(view, R.id.layout_list_empty);
        // Stays hidden until the combined emptiness stream first reports empty.
        emptyView.setVisibility(View.GONE);

        // The button sits inside the empty view, so it can only be clicked when there is nothing
        // to list.
        addMusicButton = findById(emptyView, R.id.btn_add_music);

        adapter = new CombinedMusicAdapter();
        RecyclerView listView = findById(view, R.id.list_musics);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(adapter);
    }

    @Override
    public void bindViewModel(WearStorageViewModel viewModel) {
        subscriptions.clear();

        // Stored before subscribing, so the click handlers and onActivityResult reach the newly
        // bound model.
        this.viewModel = viewModel;
        if (viewModel != null) {
            subscriptions.subscribe(viewModel.observeStorage(), new Action1<Pair<Long, Long>>() {
                @Override public void call(Pair<Long, Long> storageUsage) {
                    updateUsage(storageUsage);
                }
            });

            subscriptions.subscribe(viewModel.observeTracks(), new Action1<List<MusicTrack>>() {
                @Override public void call(List<MusicTrack> musics) {
                    adapter.setWearItems(musics);
                }
            });

            subscriptions.subscribe(viewModel.observeTracksWithStorage(),
                    new Action1<List<StorageTrack>>() {
                @Override public void call(List<StorageTrack> musics) {
                    adapter.setTransferItems(musics);
                }
            });

            // combineLatest emits only after both streams have emitted once, then on every change.
            // For example, 0 watch tracks and 2 transferring gives false, so the empty view stays
            // hidden.
            subscriptions.subscribe(Observable.combineLatest(viewModel.observeTracks(),
                    viewModel.observeTracksWithStorage(),
                    new Func2<List<MusicTrack>, List<StorageTrack>, Boolean>() {
                @Override
                public Boolean call(List<MusicTrack> wearTracks, List<StorageTrack> transferTracks) {
                    return wearTracks.isEmpty() && transferTracks.isEmpty();
                }
            }), new Action1<Boolean>() {
                @Override public void call(Boolean empty) {
                    setEmptyVisible(empty);
                }
            });

            subscriptions.subscribe(adapter.getActionClicks(),
                    new Action1<MusicListAdapter.StorageActionItem>() {
                @Override public void call(MusicListAdapter.StorageActionItem action) {
                    onStorageAction(action);
                }
            });

            // Each event carries the full track list and the paths to show as already selected.
            subscriptions.subscribe(adapter.getSelectionEvents(),
                    new Action1<Pair<List<MusicTrack>, List<String>>>() {
                @Override public void call(Pair<List<MusicTrack>, List<String>> musics) {
                    openSelection(musics.first, musics.second);
                }
            });

            subscriptions.subscribe(ViewObservables.clicks(addMusicButton),
                    new Action1<View>() {
                @Override public void call(View source) {
                    onAddMusicClicked(source);
                }
            });

            // Apply a selection that came back before the view model was bound.
            if (pendingSelection != null && !pendingSelection.isEmpty()) {
                viewModel.requestDelete(pendingSelection);
                // Cleared so the same selection is not deleted again on a later rebind.
                pendingSelection = null;
            }
        } else {
            // Unbinding throws away any selection that is still waiting.
            pendingSelection = null;
        }
    }

    private void onStorageAction(MusicListAdapter.StorageActionItem action) {
        if (action.action == StorageAction.Stop) {
            // Only Stop is handled here. It requests a copy of that single path, and any other
            // action is ignored.
            viewModel.requestCopy(Collections.singletonList(action.item.path));
        }
    }

    private void onAddMusicClicked(View sourceView) {
        // Works only when nested in MusicMainFragment; under any other parent the click does
        // nothing.
        if (getParentFragment() instanceof MusicMainFragment) {
            ((MusicMainFragment)getParentFragment()).selectTab(MobileMusicListFragment.class);
        }
    }

    private void updateUsage(Pair<Long, Long> storageUsage) {
        // Here first is read as used bytes and second as total bytes, in that order, for the
        // adapter.
        long usedBytes = storageUsage.first;
        long totalBytes = storageUsage.second;

        adapter.setUsage(usedBytes, totalBytes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, cancelled results and a missing intent are all ignored.
        if (requestCode == REQUEST_SELECT_DELETE && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            // The "selected" extra is read as a list of path strings.
            ArrayList<String> selected = data.getStringArrayListExtra("selected");

            if (viewModel != null) {
                viewModel.requestDelete(selected);
            } else {
                // Applied by bindViewModel when a view model is next bound.
                pendingSelection = selected;
            }
        }
    }

    /**
     * Matches the code checked in onActivityResult.
     */
    private static final int REQUEST_SELECT_DELETE = 1;
    private void openSelection(List<MusicTrack> musics, List<String> selected) {
        Intent intent = new Intent(getActivity(), SelectionActivity.class);
        // Both lists are sent as JSON strings under "musics" and "selected". The result returns
        // through onActivityResult.
        intent.putExtra("musics", JSON.toJSONString(musics));
        intent.putExtra("selected", JSON.toJSONString(selected));

        startActivityForResult(intent, REQUEST_SELECT_DELETE);
    }

    private void setEmptyVisible(boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @NonNull
    @Override
    protected ViewModelHost getViewModelHost() {
        return this;
    }
}
