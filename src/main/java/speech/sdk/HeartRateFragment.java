/*
 * Detail tab that shows heart rate across one sleep record. The base fragment gets a
 * SleepRecordLoader from createModel using the "sportId" argument, and bind subscribes to its
 * record stream. Each emitted record is converted to sleep points and drawn on the HeartRateView
 * between the record's start and end times.
 */
package speech.sdk;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;
import com.torsazo.log.page.PageTracker;
import com.torsazo.sleep.data.pojo.SleepRecord;
import com.torsazo.sleep.ui.view.HeartRateView;

import rx.subscriptions.CompositeSubscription;

public class HeartRateFragment extends BaseDetailFragment implements DetailView<SleepRecordLoader> {

    private CompositeSubscription disposables = new CompositeSubscription();
    private String sportId;

    @Override
    @NonNull
    protected BasePresenter2 createModel() {
        // getArguments is dereferenced directly, so the fragment must be created with a bundle, as
        // SleepDetailFragment's pager does.
        Bundle args = getArguments();
        sportId = args.getString("sportId");
        return new SleepRecordLoader(sportId);
    }

    @Override
    public void bind(SleepRecordLoader model) {
        // Clearing first drops any subscription to a previously bound loader; passing null only
        // unsubscribes.
        disposables.clear();

        if (model != null) {
            disposables.add(Observables.subscribe(model.getRecords(),
                    (observable, record) -> showRecord(observable, record)));
        }
    }

    private void showRecord(Observable2 observable, SleepRecord record) {
        heartRateView.setData(SleepPointConverter.toSleepPoints(record), record.startTime, record.endTime);
    }

    /**
     * Assigned in onCreateView; a record delivered before the view exists would find it null.
     */
    HeartRateView heartRateView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.health_fragment_sleep_rate_detail, container, false);
        heartRateView = view.findViewById(R.id.heart_rate);
        return view;
    }

    @Override
    protected PageTracker getPageTracker() {
        return CompanionTracker.getInstance().getPageTracker("sleep");
    }

    @NonNull
    @Override
    protected DetailView getViewCallback() {
        return this;
    }
}
