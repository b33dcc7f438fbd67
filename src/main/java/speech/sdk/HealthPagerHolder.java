/*
 * Builds one page of a heart-rate history view: a RecyclerView backed by HeartRateAdapter, filled
 * from a HeartRateDetailViewModel for a single day a fixed number of days before now. loadData
 * creates and starts a fresh model, subscribes to its three item streams through bind, and asks it
 * to reload. release unsubscribes and tears the model down. Each stream feeds a different adapter
 * section: plain heart items become summary statistics, while sport items and sleep items go to
 * their own setters.
 */
package speech.sdk;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.companion.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

public class HealthPagerHolder implements DetailView<HeartRateDetailViewModel> {
    private View view;
    private HeartRateAdapter adapter;

    private HeartRateDetailViewModel model;
    private final CompositeSubscription disposables = new CompositeSubscription();
    private final int days;

    /**
     * The inflated layout root is cast to RecyclerView, so the health_view_holder_pager layout
     * must have a RecyclerView as its root.
     */
    public HealthPagerHolder(ViewGroup parent, int delta) {
        this.days = delta;

        Context context = parent.getContext();
        view = LayoutInflater.from(context)
                .inflate(R.layout.health_view_holder_pager, parent, false);
        adapter = new HeartRateAdapter(SleepCapabilities.isSleepCapable(context));

        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    public View getView() {
        return view;
    }

    /**
     * release runs first so that a repeated call does not leave the previous model running or
     * subscribed. With days set to 1, time is now minus 86,400,000 ms, and the reload covers the
     * start and end of that calendar date.
     */
    public void loadData() {
        release();
        model = new HeartRateDetailViewModel();
        model.init();
        bind(model);

        long time = System.currentTimeMillis() - days * 24 * 3600_000L;
        Date date = new Date(time);
        model.reload(DateRanges.getStart(date), DateRanges.getEnd(date));
    }

    public void release() {
        bind(null);

        // When no model is loaded, only the unsubscribe above happens. Clearing model makes a
        // second call a no-op.
        if (model != null) {
            model.dispose();
            model.stop();
            model = null;
        }
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void bind(HeartRateDetailViewModel model) {
        disposables.clear();

        if (model != null) {
            disposables.add(Observables.subscribe(model.getHeartItems(),
                    item -> showTrend(item)));
            disposables.add(Observables.subscribe(model.getSportHeartItems(),
                    item -> showSummary(item)));
            disposables.add(Observables.subscribe(model.getSleepHeartItems(),
                    item -> showRecords(item)));
        }
    }

    /**
     * Each heart item becomes a timestamped sample, and the analyzer's statistics replace the
     * adapter's summary section.
     */
    private void showTrend(List<HistoryViewModel.HeartItem> items) {
        List<HeartRateSample> samples = new ArrayList<>(items.size());
        for (HistoryViewModel.HeartItem item : items) {
            samples.add(new HeartRateSample(item.time.getTime(), item.hearRate));
        }

        HeartRateAnalyzer.HeartRateStats stats = new HeartRateAnalyzer().analyze(samples);
        adapter.setSummary(stats);
    }

    private void showSummary(List<HeartRateDetailViewModel.SportHeartItem> items) {
        adapter.setSportData(view.getContext(), items);
    }

    private void showRecords(List<HeartRateDetailViewModel.SleepHeartItem> items) {
        adapter.setSleepData(view.getContext(), items);
    }
}
