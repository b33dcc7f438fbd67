/*
 * Lists music found on the phone and lets the user send tracks to the watch or stop them.
 * onViewCreated finds the views and sets the starting visibility. bindViewModel then subscribes to
 * the view model's track list, scan status, scan state and storage usage, and sends adapter and
 * rescan clicks back to it. Scan state switches between the scanning layout and the music
 * container. Inside the container, list emptiness switches between the empty layout and the list.
 * The latest storage usage is kept in DiskSpace, which the transfer action checks before it asks
 * for a transfer.
 */
package speech.sdk;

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
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.music.pojo.StorageAction;
import com.torsazo.companion.music.presentation.MobileMusicListViewModel;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;

public class MobileMusicListFragment extends BaseMusicFragment
        implements ViewModelHost<MobileMusicListViewModel> {
    private MobileMusicAdapter adapter;
    private RecyclerView listView;
    private View emptyLayout;
    private View scanningLayout;
    private View musicContainer;
    private Button rescanButton;
    private TextView scanPathText;

    /**
     * Cleared at the start of every bindViewModel call, so a rebind or an unbind never leaves the
     * streams of an earlier view model running.
     */
    private final SubscriptionHolder subscriptions = new SubscriptionHolder(this);
    /**
     * Starts with unknown space, so every transfer is refused until the first storage usage value
     * arrives.
     */
    private final DiskSpace diskSpace = new DiskSpace();

    @Override
    @NonNull
    protected ViewModel createViewModel() {
        return new MobileMusicListViewModel(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_fragment_mobile_music_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        musicContainer = findById(view, R.id.layout_music_container);
        emptyLayout = findById(view, R.id.layout_empty);
        scanningLayout = findById(view, R.id.layout_scanning);
        // The rescan button lives inside the empty layout and the path text inside the scanning
        // layout, so each is visible only with its parent.
        rescanButton = findById(emptyLayout, R.id.btn_rescan);
        scanPathText = findById(scanningLayout, R.id.text_scan_path);

        adapter = new MobileMusicAdapter();
        listView = findById(view, R.id.list_mobile_music);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(adapter);

        // The container is shown, but both the list and the empty layout stay hidden until
        // showMusics receives the first track list.
        scanningLayout.setVisibility(View.GONE);
        musicContainer.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    @Override
    public void bindViewModel(final MobileMusicListViewModel viewModel) {
        subscriptions.clear();

        if (viewModel != null) {
            subscriptions.subscribe(viewModel.getLocalMusics(),
                    new Action1<List<StorageTrack>>() {
                @Override public void call(List<StorageTrack> musics) {
                    showMusics(musics);
                }
            });

            // throttleLast passes on only the newest status from each 500 ms window, which limits
            // text updates during a fast scan.
            subscriptions.subscribe(viewModel.getScanResult().throttleLast(500, TimeUnit.MILLISECONDS),
                    new Action1<ScanStatusSource.Status>() {
                @Override public void call(ScanStatusSource.Status status) {
                    setScanStatus(status);
                }
            });
            subscriptions.subscribe(viewModel.getScanState(),
                    new Action1<MobileMusicListViewModel.ScanState>() {
                @Override public void call(MobileMusicListViewModel.ScanState scanState) {
                    if (scanState == MobileMusicListViewModel.ScanState.Running) {
                        showScanning();
                    } else {
                        hideScanning();
                    }
                }
            });
            subscriptions.subscribe(viewModel.getStorageUsage(), new Action1<Pair<Long, Long>>() {
                @Override public void call(Pair<Long, Long> storageUsage) {
                    diskSpace.setSpace(storageUsage);
                }
            });

            // Clicks from the adapter's own views and from the rescan button lead to the same scan
            // request.
            subscriptions.subscribe(Observable.merge(adapter.getViewClicks(),
                    ViewObservables.clicks(rescanButton)),
                    new Action1<View>() {
                @Override public void call(View source) {
                    onRescanClicked(viewModel);
                }
            });

            subscriptions.subscribe(adapter.getActionClicks(),
                    new Action1<MusicListAdapter.StorageActionItem>() {
                @Override public void call(MusicListAdapter.StorageActionItem action) {
                    onStorageAction(viewModel, action);
                }
            });
        }
    }

    /**
     * Transfer goes through the disk-space check and then sets the include paths. Stop sets the
     * exclude paths. Any other action is ignored.
     */
    private void onStorageAction(MobileMusicListViewModel viewModel,
            MusicListAdapter.StorageActionItem action) {
        if (action.action == StorageAction.Transfer) {
            transferMusicIfSpace(viewModel, action.item);
        } else if (action.action == StorageAction.Stop) {
            // Passes a one-element list that holds only this track's path.
            viewModel.setExcludePaths(Collections.singletonList(action.item.path));
        }
    }

    private void onRescanClicked(MobileMusicListViewModel viewModel) {
        viewModel.requestScan(false);
    }

    @NonNull
    @Override
    protected ViewModelHost getViewModelHost() {
        return this;
    }

    private void transferMusicIfSpace(MobileMusicListViewModel viewModel, @NonNull MusicTrack item) {
        // The track fits only if free plus size does not exceed total. For example, with free 200
        // and total 1000, a 900-byte track gives 1100 and is refused, while an 800-byte track
        // gives exactly 1000 and is accepted.
        if (diskSpace.isDiskFullFor(item.size)) {
            final ConfirmDialog dialog = new ConfirmDialog(getActivity());
            dialog.setMessage((CharSequence) getString(R.string.music_disk_full_notify));
            dialog.setPositiveText(getString(R.string.music_disk_full_notify_ok));
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(false);
            dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
                @Override public void onSubmit() {
                    dialog.dismiss();
                }

                @Override public void onCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();
            // Returning here keeps a refused track out of the include paths.
            return;
        }

        viewModel.setIncludePaths(Collections.singletonList(item.path));
    }

    private void setScanStatus(@NonNull ScanStatusSource.Status status) {
        scanPathText.setText(status.path);
    }

    private void showMusics(List<StorageTrack> musics) {
        // musics must be non-null, because isEmpty is called on it directly.
        updateEmptyState(musics);
        adapter.setItems(musics);
    }

    private void updateEmptyState(List<StorageTrack> musics) {
        if (musics.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void showScanning() {
        scanningLayout.setVisibility(View.VISIBLE);
        musicContainer.setVisibility(View.GONE);

        // Clears the previous scan's path, so old text is not shown before the first new status
        // arrives.
        scanPathText.setText("");
    }

    private void hideScanning() {
        scanningLayout.setVisibility(View.GONE);
        musicContainer.setVisibility(View.VISIBLE);
    }

    static class DiskSpace {
        /**
         * -1 in either field means no usage has been received yet. hasSpace checks for this.
         */
        private long freeBytes = -1;
        private long totalBytes = -1;

        private DiskSpace() {}

        /**
         * first is stored as free bytes and second as total bytes.
         */
        public void setSpace(Pair<Long, Long> pair) {
            freeBytes = pair.first;
            totalBytes = pair.second;
        }

        public boolean hasSpace() {
            return freeBytes >= 0 && totalBytes >= 0;
        }

        // Unknown space counts as full.
        public boolean isDiskFullFor(long size) {
            return !hasSpace() || freeBytes + size > totalBytes;
        }
    }
}
