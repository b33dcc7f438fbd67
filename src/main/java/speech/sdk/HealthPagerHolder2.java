/*
 * Builds one pager page: a RecyclerView backed by a HealthAdapter whose heart and sleep sections
 * depend on the device's capabilities. The page is filled from a SummaryRangeTask for a single
 * day. load creates and starts a fresh task, subscribes to its sport, heart and sleep lists, and
 * asks it for the day the given number of days back. Each list change goes straight to the
 * matching adapter setter. release drops the subscriptions before stopping and destroying the
 * task, so a task being torn down cannot update the adapter.
 */
package speech.sdk;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

public class HealthPagerHolder2 implements DetailView<SummaryRangeTask> {
    private HealthAdapter adapter;
    private final int days;
    private final CompositeSubscription subscriptions;
    private SummaryRangeTask viewModel;
    private View view;

    public HealthPagerHolder2(ViewGroup parent, int days) {
        this.subscriptions = new CompositeSubscription();
        this.days = days;
        Context context = parent.getContext();
        // The inflated layout root must be a RecyclerView, as the cast below requires.
        this.view = LayoutInflater.from(context).inflate(R.layout.health_view_holder_pager, parent, false);
        this.adapter = new HealthAdapter(days, SleepCapabilities.isSleepCapable(context), SleepCapabilities.isHeartTrackingCapable(context));
        RecyclerView recyclerView = (RecyclerView) this.view;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(this.adapter);
    }

    public View getView() {
        return this.view;
    }

    public void load() {
        // Tears down any earlier task, so only one task feeds the adapter at a time.
        release();
        this.viewModel = new SummaryRangeTask();
        this.viewModel.start();
        bindViewModel(this.viewModel);
        // 86400000 ms = one day
        Date end = new Date(System.currentTimeMillis() - this.days * 86400000L);
        // Both range bounds come from DateRanges, applied to that single instant.
        this.viewModel.reload(DateRanges.startOf(end), DateRanges.endOf(end));
    }

    public void release() {
        bindViewModel(null);
        if (this.viewModel != null) {
            this.viewModel.stop();
            this.viewModel.destroy();
            this.viewModel = null;
        }
    }

    public void refresh() {
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void bindViewModel(SummaryRangeTask viewModel) {
        // Clearing first drops the previous task's observers; passing null leaves the adapter with
        // no source at all.
        this.subscriptions.clear();
        if (viewModel != null) {
            subscriptions.add(Observables.observe(viewModel.getSportItems(), (o, p) -> HealthPagerHolder2.this.updateSportItems(o, p)));
            subscriptions.add(Observables.observe(viewModel.getHeartItems(), (o, p) -> HealthPagerHolder2.this.updateChartData(o, p)));
            subscriptions.add(Observables.observe(viewModel.getSleepItems(), (o, p) -> HealthPagerHolder2.this.updateSleepItems(o, p)));
        }
    }

    private void updateSportItems(Observable2 o, List p) {
        this.adapter.setSportItems(p);
    }

    private void updateChartData(Observable2 o, List p) {
        this.adapter.setHeartItems(p);
    }

    private void updateSleepItems(Observable2 o, List p) {
        this.adapter.setSleepItems(p);
    }
}
