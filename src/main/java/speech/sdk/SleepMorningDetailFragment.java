/*
 * Shows the morning pulse chart for one sleep record. createPresenter reads the record id from the
 * arguments and builds a SleepRecordLoader, and onDataLoaded subscribes to its records. Each
 * record then updates the pulse view with its first segment value and segment delta.
 */
package speech.sdk;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.log.page.PageTracker;
import com.torsazo.sleep.data.pojo.SleepRecord;
import com.torsazo.sleep.ui.view.MorningPulseView;

import rx.subscriptions.CompositeSubscription;

public class SleepMorningDetailFragment extends BaseDetailFragment implements DetailView<SleepRecordLoader> {

    MorningPulseView pulseView;

    private String sportId;
    /**
     * Cleared before each new subscription so that only the latest loader feeds the view.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @NonNull
    @Override
    protected BasePresenter2 createPresenter() {
        // getArguments() is used directly, so the fragment must be started with arguments that
        // hold sportId.
        sportId = getArguments().getString("sportId");
        return new SleepRecordLoader(sportId);
    }

    @Override
    protected PageTracker getPageTracker() {
        return CompanionTracker.getInstance().getPageTracker("sleep");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDataLoaded(SleepRecordLoader recordLoader) {
        subscriptions.clear();
        if (recordLoader != null) {
            subscriptions.add(
                    Observables.subscribe(recordLoader.getRecords(), (id, record) -> showRecord(id, record)));
        }
    }

    /**
     * Uses pulseView, which onCreateView assigns, so records must arrive after the view is
     * created.
     */
    private void showRecord(Observable2 recordLoader, SleepRecord record) {
        pulseView.setValues(SleepRecordStats.getFirstSegmentValue(record),
                SleepRecordStats.getSegmentDelta(record));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.health_fragment_sleep_moring_detail, container, false);
        pulseView = (MorningPulseView) view.findViewById(R.id.morning_pulse);
        return view;
    }

    @NonNull
    @Override
    protected DetailView getCallback() {
        return this;
    }
}
