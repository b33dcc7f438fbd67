/*
 * Shows heart-rate charts in a RecyclerView: a daily summary card, an optional sleep section (a
 * title plus one row per sleep period) and a sport section (a title plus one row per workout).
 * setSportData, setSleepData and setSummary replace the backing data and call
 * notifyDataSetChanged. buildCurves turns each item's heart samples into LevelSample curves whose
 * times are offsets from the item's start. getItemCount, getItemViewType and onBindViewHolder all
 * depend on the same position layout, which changes with showHeader and the list sizes, so change
 * them together.
 */
package speech.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.fitness.core.data.pojo.SportType;
import com.torsazo.sleep.ui.view.HeartRateView;
import com.torsazo.wear.util.UnitsUtility;

import java.util.ArrayList;
import java.util.List;

public class HeartRateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * sportCurves, sportTypes and sportDurations are parallel lists indexed by sport row.
     */
    private final List<List<LevelSample>> sportCurves = new ArrayList<>();
    private final List<SportType> sportTypes = new ArrayList<>();
    private final List<Long> sportDurations = new ArrayList<>();
    /**
     * sleepCurves, sleepLabels, sleepStarts and sleepEnds are parallel lists indexed by sleep row.
     */
    private final List<List<LevelSample>> sleepCurves = new ArrayList<>();
    private final List<String> sleepLabels = new ArrayList<>();
    private final List<Long> sleepStarts = new ArrayList<>();
    private final List<Long> sleepEnds = new ArrayList<>();
    private HeartRateAnalyzer.HeartRateStats summary;
    /**
     * When true, the sleep title and sleep rows sit between the card and the sport section; when
     * false, the sleep section is left out.
     */
    private boolean showHeader;

    public HeartRateAdapter(boolean showHeader) {
        this.showHeader = showHeader;
    }

    /**
     * Replaces all sport rows. Types and durations come from every item with heart rates, so they
     * line up with sportCurves.
     */
    public void setSportData(Context context, List<HeartRateDetailViewModel.SportHeartItem> sportItems) {
        sportTypes.clear();
        sportDurations.clear();
        sportCurves.clear();

        for (HeartRateDetailViewModel.SportHeartItem item : sportItems) {
            // Items without heart rates are skipped here and also get no curve in buildCurves,
            // which keeps the parallel lists aligned by index.
            if (item.heartRates == null) continue;
            sportTypes.add(item.sportType);
            sportDurations.add(item.duration);
        }

        List<List<LevelSample>> curves = buildCurves(context, sportItems);
        sportCurves.addAll(curves);
        notifyDataSetChanged();
    }

    public void setSummary(HeartRateAnalyzer.HeartRateStats summary) {
        this.summary = summary;
        notifyDataSetChanged();
    }

    public void setSleepData(Context context, List<HeartRateDetailViewModel.SleepHeartItem> sleepItems) {
        sleepLabels.clear();
        sleepCurves.clear();
        sleepStarts.clear();
        sleepEnds.clear();

        for (HeartRateDetailViewModel.SleepHeartItem item : sleepItems) {
            if (item.heartRates == null) continue;
            // The label joins the formatted start and end clock times with " - ".
            String label = String.format("%1$s - %2$s",
                SleepTextFormatter.formatClock(context, item.startTime),
                SleepTextFormatter.formatClock(context, item.endTime)
            );
            sleepLabels.add(label);
            // Start times are kept so that onBindViewHolder can shift the relative sleep curve
            // back to absolute time.
            sleepStarts.add(item.startTime.getTime());
            sleepEnds.add(item.endTime.getTime());
        }

        List<List<LevelSample>> curves = buildCurves(context, sleepItems);
        sleepCurves.addAll(curves);
        notifyDataSetChanged();
    }

    @NonNull
    private <T> List<List<LevelSample>> buildCurves(Context context, List<T> items) {
        List<List<LevelSample>> result = new ArrayList<>(items.size());

        CurveBuilderImpl builder = new CurveBuilderImpl();
        UserProfile userProfile = HealthMessenger.getStorage().getUserProfile(context);
        // The builder gets the stored user's age before it builds any curve.
        builder.setAge(userProfile.age);

        for (int i = 0, size = items.size(); i < size; i++) {
            Object o = items.get(i);

            List<HistoryViewModel.HeartItem> heartRates = null;
            long startTime = 0;
            if (o instanceof HeartRateDetailViewModel.SportHeartItem) {
                HeartRateDetailViewModel.SportHeartItem item = (HeartRateDetailViewModel.SportHeartItem) o;
                heartRates = item.heartRates;
                startTime = item.startTime.getTime();
            } else if (o instanceof HeartRateDetailViewModel.SleepHeartItem) {
                HeartRateDetailViewModel.SleepHeartItem item = (HeartRateDetailViewModel.SleepHeartItem) o;
                heartRates = item.heartRates;
                startTime = item.startTime.getTime();
            }
            if (heartRates != null) {
                List<SportPoint> points = new ArrayList<>(heartRates.size());
                for (HistoryViewModel.HeartItem h : heartRates) {
                    SportPoint p = new SportPoint();
                    // Each sample time becomes an offset from the item's start. For example, a
                    // reading 90000 ms after the start gets time 90000.
                    p.time = h.time.getTime() - startTime;
                    p.heart = h.hearRate;
                    points.add(p);
                }

                List<LevelSample> curve = builder.build(points);
                result.add(curve);
            }
        }
        return result;
    }

    /**
     * View type codes 0–4 map to the summary card (more button hidden), the sleep title, a sleep
     * row, the sport title and a sport row. An unknown code returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0: {
                View view = inflater.inflate(
                    R.layout.health_heart_rate,
                    parent, false);
                return new HeartRateCardViewHolder(view, true);
            }
            case 1: {
                View view = inflater.inflate(
                    R.layout.health_sleep_title,
                    parent, false);
                return new SleepTitleViewHolder(view);
            }
            case 2: {
                View view = inflater.inflate(
                    R.layout.health_heart_rate_sleep_item,
                    parent, false);
                return new SleepHeartRateViewHolder(view);
            }
            case 3: {
                View view = inflater.inflate(
                    R.layout.health_sport_title,
                    parent, false);
                return new SportTitleViewHolder(view);
            }
            case 4: {
                View view = inflater.inflate(
                    R.layout.health_heart_rate_sport_item,
                    parent, false);
                return new SportHeartRateViewHolder(view);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SportHeartRateViewHolder) {
            int sleepCount = sleepCurves.size();
            // With the header, subtract the card, both titles and all sleep rows: with 2 sleep
            // rows, position 5 gives 5-3-2=0. Without it, subtract the card and the sport title:
            // position 2 gives 0.
            int index = showHeader ? position - 3 - sleepCount : position - 2;
            ((SportHeartRateViewHolder) holder).bind(sportCurves.get(index),
                sportTypes.get(index), sportDurations.get(index));
        } else if (holder instanceof SleepHeartRateViewHolder) {
            // Sleep rows start after the card and the sleep title, so position 2 gives index 0.
            int index = showHeader ? position - 2 : position - 1;
            long startTime = sleepStarts.get(index);
            ((SleepHeartRateViewHolder) holder).bind(
                shiftCurve(sleepCurves.get(index), startTime), sleepLabels.get(index),
                startTime, sleepEnds.get(index));
        } else if (holder instanceof HeartRateCardViewHolder) {
            ((HeartRateCardViewHolder) holder).bind(summary);
        } else if (holder instanceof SportTitleViewHolder) {
            ((SportTitleViewHolder) holder).setNoDataVisible(sportCurves.size() == 0);
        } else if (holder instanceof SleepTitleViewHolder) {
            ((SleepTitleViewHolder) holder).setNoDataVisible(sleepCurves.size() == 0);
        }
    }

    /**
     * Builds new samples with startTime added back to each offset, leaving the original list
     * unchanged. For example, offset 60000 with start 1000 becomes 61000.
     */
    private List<LevelSample> shiftCurve(List<LevelSample> orig, long startTime) {
        List<LevelSample> shift = new ArrayList<>();
        for (LevelSample sample : orig) {
            shift.add(new LevelSample(sample.timestamp + startTime, sample.value, sample.level));
        }
        return shift;
    }

    @Override
    public int getItemCount() {
        // With the header: the card, two titles and every row, so 2 sleep rows and 3 sport rows
        // give 8. Without it: the card, the sport title and the sport rows.
        return showHeader
            ? sportCurves.size() + 3 + sleepCurves.size()
            : sportCurves.size() + 2;

    }

    @Override
    public int getItemViewType(int position) {
        // Types are assigned in position order. With the header and 2 sleep rows: 0 is the card, 1
        // the sleep title, 2–3 the sleep rows, 4 the sport title and 5 onward the sport rows.
        if (position == 0) {
            return 0;
        } else if (showHeader && position == 1) {
            return 1;
        } else if (showHeader && position <= sleepCurves.size() + 1) {
            return 2;
        } else if (showHeader ? position == sleepCurves.size() + 2 : position == 1) {
            return 3;
        } else {
            return 4;
        }
    }

    static class SleepHeartRateViewHolder extends RecyclerView.ViewHolder {
        private HeartRateView heartRateView;
        private TextView durationText;

        SleepHeartRateViewHolder(View view) {
            super(view);
            durationText = (TextView) view.findViewById(R.id.hr_sleep_duration);
            heartRateView = (HeartRateView) view.findViewById(R.id.hr_sleep_view);
        }

        public void bind(List<LevelSample> curve, String label, long startTime, long endTime) {
            durationText.setText(label);
            heartRateView.setData(curve, startTime, endTime);
        }
    }

    static class SportHeartRateViewHolder extends RecyclerView.ViewHolder {
        private TextView durationText;
        private com.torsazo.health.companion.sport.view.HeartRateView diagram;
        private Context context;
        private int accentColor;

        SportHeartRateViewHolder(View view) {
            super(view);
            context = view.getContext();
            durationText = (TextView) itemView.findViewById(R.id.hr_sport_text);
            diagram = (com.torsazo.health.companion.sport.view.HeartRateView) itemView.findViewById(R.id.hr_sport_diagram);
            UserProfile userProfile = HealthMessenger.getStorage().getUserProfile(context);
            // The stored user age is read once per holder and passed to the diagram on every bind.
            accentColor = userProfile.age;
        }

        public void bind(List<LevelSample> curve, SportType sportType, long duration) {
            // The duration is rounded up to whole minutes and passed through ceilDivideBy3 before
            // it goes to the diagram.
            int x = (int) Math.ceil(UnitsUtility.Time.ms2min(duration));
            x = SportShareUtils.ceilDivideBy3(x);
            // The diagram gets the peak's index first and its value second, the reverse of their
            // order in the array.
            int[] peak = findPeak(curve);
            diagram.setData(curve, accentColor, null, null, peak[1], peak[0], x);
            SportTypeConfig instance = SportTypeConfig.getInstance();
            String typeTitle = context.getResources().getString(instance.getEntries().get(sportType).nameRes);
            int min = (int) Math.ceil(UnitsUtility.Time.ms2min(duration));
            durationText.setText(context.getResources().getString(R.string.sports_unit, min, typeTitle));

            Drawable typeIcon = context.getResources().getDrawable(instance.getEntries().get(sportType).iconRes);
            // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
            // drawable's minimum size first.
            typeIcon.setBounds(0, 0, typeIcon.getMinimumWidth(), typeIcon.getMinimumHeight());
            durationText.setCompoundDrawables(typeIcon, null, null, null);
            durationText.setCompoundDrawablePadding(20);
        }

        /**
         * Returns {maxValue, index} for the first highest sample, so ties keep the earliest. For
         * example, values 80, 95, 95 give {95, 1}. A null or empty list gives {-1, -1}.
         */
        private int[] findPeak(List<LevelSample> list) {
            int[] result = {-1, -1};
            if (list == null) {
                return result;
            }
            final int n = list.size();
            int max = -1;
            int index = -1;
            for (int i = 0; i < n; i++) {
                LevelSample sample = list.get(i);
                if (sample.value > max) {
                    max = sample.value;
                    index = i;
                }
            }
            result[0] = max;
            result[1] = index;
            return result;
        }
    }

    static class SportTitleViewHolder extends RecyclerView.ViewHolder {
        private View noDataView;

        SportTitleViewHolder(View view) {
            super(view);
            TextView title = (TextView) view.findViewById(R.id.health_sport_title);
            title.setText(view.getContext().getString(R.string.health_sport_heart_rate_title));

            noDataView = view.findViewById(R.id.sport_no_data);
        }

        public void setNoDataVisible(boolean visible) {
            noDataView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    static class SleepTitleViewHolder extends RecyclerView.ViewHolder {
        private View noDataView;

        SleepTitleViewHolder(View view) {
            super(view);
            TextView title = (TextView) view.findViewById(R.id.sleep_title);
            title.setText(view.getContext().getString(R.string.health_sleep_heart_rate_title));

            // This title row hides its more view.
            view.findViewById(R.id.sleep_more).setVisibility(View.GONE);
            noDataView = view.findViewById(R.id.sleep_no_data);
        }

        public void setNoDataVisible(boolean visible) {
            noDataView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
