/*
 * Sleep-stage tab of the sleep detail screen: it draws a SleepRecord on a SleepView and lists the
 * minutes spent in each stage in a RecyclerView. The base fragment gets a SleepRecordLoader from
 * createModel and hands it to bind. The resulting subscription forwards every emitted record to
 * both the chart and the nested TimeTypeAdapter. The adapter chooses which stages to list based on
 * whether the record has a REM segment. Its holders convert each stage's duration from
 * milliseconds to whole minutes for display.
 */
package speech.sdk;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.log.page.PageTracker;
import com.torsazo.sleep.data.pojo.SleepRecord;
import com.torsazo.sleep.ui.view.SleepView;

import java.util.concurrent.TimeUnit;

import rx.subscriptions.CompositeSubscription;

public class SleepDepthFragment extends BaseDetailFragment implements DetailView<SleepRecordLoader> {

    private CompositeSubscription disposables = new CompositeSubscription();
    RecyclerView recyclerView;
    SleepView sleepView;
    private TimeTypeAdapter adapter;
    private String sportId;

    @Override
    @NonNull
    protected BasePresenter2 createModel() {
        // Requires an arguments bundle carrying "sportId"; the id read here is stored in sportId
        // as well as passed to the loader.
        Bundle args = getArguments();
        sportId = args.getString("sportId");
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
    public void bind(SleepRecordLoader model) {
        // Clearing first drops any subscription to a previously bound loader; passing null only
        // unsubscribes.
        disposables.clear();

        if (model != null) {
            disposables.add(Observables.subscribe(model.getRecords(), (observable, record)
                    -> showRecord(observable, record)));
        }
    }

    /**
     * Relies on sleepView and adapter being set in onCreateView; a record emitted before then
     * would hit null fields.
     */
    private void showRecord(Observable2 observable, SleepRecord record) {
        sleepView.setSleepRecord(record);
        adapter.setRecord(record);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.health_fragment_sleep_depth_detail, container, false);
        recyclerView = view.findViewById(R.id.sleep_time_types);
        sleepView = view.findViewById(R.id.sleep_view);
        // The adapter starts with no rows and stays empty until the first record is set.
        adapter = new TimeTypeAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        // Replaces the default divider drawable with the app's divider resource.
        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider));
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @NonNull
    @Override
    protected DetailView getViewCallback() {
        return this;
    }

    /**
     * Row list whose content depends on the record: timeTypes holds the stages to show and record
     * supplies their durations. setRecord replaces both together.
     */
    static class TimeTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private SleepRecord.TimeType[] timeTypes = new SleepRecord.TimeType[0];

        private TimeTypeAdapter() {
        }

        SleepRecord record;

        public void setRecord(@Nullable SleepRecord record) {
            this.record = record;

            // Null clears the list. A record without a REM segment gets five rows and one with REM
            // gets six, with Rem placed right after Awake. InBed and FallAsleep come last in both
            // cases.
            if (record == null) {
                timeTypes = new SleepRecord.TimeType[0];
            } else if (record.getSegment(SleepRecord.TimeType.Rem) == null) {
                timeTypes = new SleepRecord.TimeType[]{
                        SleepRecord.TimeType.Awake,
                        SleepRecord.TimeType.LightSleep,
                        SleepRecord.TimeType.DeepSleep,
                        SleepRecord.TimeType.InBed,
                        SleepRecord.TimeType.FallAsleep,
                };
            } else {
                timeTypes = new SleepRecord.TimeType[]{
                        SleepRecord.TimeType.Awake,
                        SleepRecord.TimeType.Rem,
                        SleepRecord.TimeType.LightSleep,
                        SleepRecord.TimeType.DeepSleep,
                        SleepRecord.TimeType.InBed,
                        SleepRecord.TimeType.FallAsleep,
                };
            }

            // Uses a full refresh, since both the row count and every row's value may change.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_record_details_item, parent, false);
            return new TimeTypeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // getItemViewType returns 0 for every row, so every holder created here is a
            // TimeTypeViewHolder. The row order follows timeTypes.
            if (holder instanceof TimeTypeViewHolder) {
                ((TimeTypeViewHolder) holder).bindTime(timeTypes[position], record);
            }
        }

        @Override
        public int getItemCount() {
            return timeTypes.length;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        static class TimeTypeViewHolder extends RecyclerView.ViewHolder {

            TextView descView;
            TextView valueView;

            TimeTypeViewHolder(View itemView) {
                super(itemView);
                descView = itemView.findViewById(R.id.text_time_desc);
                valueView = itemView.findViewById(R.id.text_time_value);
            }

            /**
             * Color and label depend only on the stage. The value is that stage's duration
             * truncated to whole minutes: 5,430,000 ms gives 90, and 5,459,999 ms also gives 90.
             */
            public void bindTime(SleepRecord.TimeType type, SleepRecord record) {
                descView.setTextColor(SleepColors.getSleepTypeColor(descView.getContext(), type));
                descView.setText(SleepTextFormatter.getSleepTypeDescription(descView.getContext(), type));
                int during = (int) TimeUnit.MILLISECONDS.toMinutes(record.getDuration(type));
                valueView.setText(SleepTextFormatter.formatDuration(valueView.getContext(), during));
            }
        }
    }
}
