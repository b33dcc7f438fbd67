/*
 * Feeds a RecyclerView with a health summary list: a header, an optional heart-rate card, an
 * optional sleep section and a sport section. Each section is a title row followed by its item
 * rows. The two constructor flags fix which sections exist, and the three setters replace the data
 * and redraw the whole list. getItemCount, getItemViewType and onBindViewHolder each rebuild the
 * same position layout from the flags and the list sizes, so any change to the row order must be
 * made in all three. View types 0 to 5 follow layout order and select the holder built in
 * onCreateViewHolder.
 */
package speech.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torsazo.health.companion.HealthMonthSleepActivity;
import com.torsazo.health.companion.HealthMonthSportActivity;
import com.torsazo.health.companion.ui.HealthDetailView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HealthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Stats from HeartRateAnalyzer for the latest heart items; null until setHeartItems first
     * runs.
     */
    private HeartRateAnalyzer.HeartRateStats chartData;
    private final int days;
    /**
     * Assigned only in the constructor, so for a given adapter the row layout changes only through
     * the list sizes.
     */
    private boolean showHeartRate;
    private boolean showSleep;
    /**
     * Owned by the adapter: the setters clear and refill these lists rather than keeping the
     * caller's list.
     */
    private final List<HistoryViewModel.SleepItem> sleepItems = new ArrayList();
    private final List<HistoryViewModel.SportItem> sportItems = new ArrayList();

    static class SleepTitleHolder extends RecyclerView.ViewHolder {
        private View noDataView;

        SleepTitleHolder(View itemView) {
            super(itemView);
            this.noDataView = itemView.findViewById(R.id.sleep_no_data);
            ((Button) itemView.findViewById(R.id.sleep_more)).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.sleep_more).setOnClickListener(v -> SleepTitleHolder.openSleepHistory(itemView, v));
        }

        /**
         * Starts the monthly sleep activity from the row's own context and passes the current date
         * under the monthDate extra.
         */
        private static void openSleepHistory(View itemView, View v) {
            Context ctx = itemView.getContext();
            // MonthSleepListFragment lists the month of its "monthDate" argument (the extras).
            ctx.startActivity(new Intent(ctx, HealthMonthSleepActivity.class).putExtra("monthDate", new Date()));
        }

        /**
         * GONE takes the no-data view out of layout entirely, so a title with data uses only its
         * own height.
         */
        public void setNoDataVisible(boolean visible) {
            this.noDataView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    static class SportTitleHolder extends RecyclerView.ViewHolder {
        private View noDataView;

        SportTitleHolder(View itemView) {
            super(itemView);
            ((Button) itemView.findViewById(R.id.sport_more)).setVisibility(View.VISIBLE);
            ((Button) itemView.findViewById(R.id.sport_more)).setOnClickListener(((v) -> openSportHistory(v)));
            this.noDataView = itemView.findViewById(R.id.sport_no_data);
        }

        /**
         * Starts the monthly sport activity, then records a click on the fitness history entrance
         * of the health_center page.
         */
        private static void openSportHistory(View v) {
            Context ctx = v.getContext();
            ctx.startActivity(new Intent(ctx, HealthMonthSportActivity.class));
            CompanionTracker.getInstance().getBuilderFactory("fitness").click().page("health_center").button("fitness_history_entrance").track();
        }

        public void setNoDataVisible(boolean visible) {
            this.noDataView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The header layout root must be a HealthDetailView, because both setters cast itemView to it.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);
        }

        void setTime2(int days) {
            ((HealthDetailView) this.itemView).setTime(days);
        }

        void setExplained2(boolean explained) {
            ((HealthDetailView) this.itemView).setExplained(explained);
        }
    }

    public HealthAdapter(int days, boolean showSleep, boolean showHeartRate) {
        this.days = days;
        this.showSleep = showSleep;
        this.showHeartRate = showHeartRate;
    }

    /**
     * Copies the sport list and rebinds every row, because the sport no-data flag and the sport
     * row positions depend on its size.
     */
    public void setSportItems(List<HistoryViewModel.SportItem> sportItems) {
        this.sportItems.clear();
        this.sportItems.addAll(sportItems);
        notifyDataSetChanged();
    }

    /**
     * Turns each heart item into a HeartRateSample of epoch milliseconds and beats and runs
     * HeartRateAnalyzer over them. Only the resulting stats are kept for the card; the item list
     * itself is not stored.
     */
    public void setHeartItems(List<HistoryViewModel.HeartItem> heartItems) {
        List<HeartRateSample> samples = new ArrayList(heartItems.size());
        for (HistoryViewModel.HeartItem item : heartItems) {
            samples.add(new HeartRateSample(item.time.getTime(), item.hearRate));
        }
        this.chartData = new HeartRateAnalyzer().analyze(samples);
        notifyDataSetChanged();
    }

    /**
     * Copies the sleep list; its size shifts the sport title and every sport row, so the whole
     * list is redrawn.
     */
    public void setSleepItems(List<HistoryViewModel.SleepItem> sleepItems) {
        this.sleepItems.clear();
        this.sleepItems.addAll(sleepItems);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Type numbers match getItemViewType: 0 header, 1 heart card, 2 sleep title, 3 sleep row,
        // 4 sport title, 5 sport row.
        switch (viewType) {
            case 0:
                return new HeaderHolder(inflater.inflate(R.layout.health_center_header_new, parent, false));
            case 1:
                return new HeartRateCardViewHolder(inflater.inflate(R.layout.health_heart_rate, parent, false), false);
            case 2:
                return new SleepTitleHolder(inflater.inflate(R.layout.health_sleep_title, parent, false));
            case 3:
                return new SleepItemViewHolder(inflater.inflate(R.layout.health_sleep_item, parent, false), true);
            case 4:
                return new SportTitleHolder(inflater.inflate(R.layout.health_sport_title, parent, false));
            case 5:
                return new SportItemViewHolder(inflater.inflate(R.layout.health_sport_item, parent, false));
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Set only for the title rows, which show their no-data view when their list is empty.
        boolean noData = false;
        if (holder instanceof HeaderHolder) {
            HeaderHolder headerHolder = (HeaderHolder) holder;
            headerHolder.setTime2(this.days);
            headerHolder.setExplained2(true);
        } else if (holder instanceof HeartRateCardViewHolder) {
            ((HeartRateCardViewHolder) holder).bind(this.chartData);
        } else if (holder instanceof SleepTitleHolder) {
            SleepTitleHolder sleepTitleHolder = (SleepTitleHolder) holder;
            if (this.sleepItems.size() == 0) {
                noData = true;
            }
            sleepTitleHolder.setNoDataVisible(noData);
        } else if (holder instanceof SleepItemViewHolder) {
            // Sleep rows exist only when showSleep is set. They follow the header, the optional
            // heart card and the sleep title, so the first one sits at position 3 with heart rate
            // and at 2 without. Example: with heart rate, position 4 binds sleep item 1.
            int offset = 0;
            if (showSleep) {
                offset = showHeartRate ? 3 : 2;
                offset = position - offset;
            }
            ((SleepItemViewHolder) holder).bind(this.sleepItems.get(offset));
        } else if (holder instanceof SportTitleHolder) {
            SportTitleHolder sportTitleHolder = (SportTitleHolder) holder;
            if (this.sportItems.size() == 0) {
                noData = true;
            }
            sportTitleHolder.setNoDataVisible(noData);
        } else if (holder instanceof SportItemViewHolder) {
            int sleepCount = this.sleepItems.size();
            // The base of 3 or 2 counts the header, the optional heart card and one title row.
            // With sleep shown, the sport title and every sleep row are also subtracted. Example:
            // both flags and two sleeps, position 6 gives 6 - 3 - 1 - 2 = 0, the first sport.
            int offset = position - (this.showHeartRate ? 3 : 2);
            if (this.showSleep) {
                offset--;
                offset -= sleepCount;
            }
            ((SportItemViewHolder) holder).bind(this.sportItems.get(offset));
        }
    }

    @Override
    public int getItemCount() {
        // Counts the fixed rows. The header and the sport title are always present, the heart card
        // and the sleep title are added when their flags are set, and sleep rows are added only
        // when sleep is shown. Example: both flags, 2 sleeps and 3 sports give 4 + 3 + 2 = 9 rows.
        int count = 2;
        if (this.showSleep) {
            count = 3;
            if (this.showHeartRate) {
                count = 4;
            }
            return (this.sportItems.size() + count) + this.sleepItems.size();
        } else if (this.showHeartRate) {
            count = 3;
        }
        return count + this.sportItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        // The heart card takes position 1 only when heart rate is shown; otherwise position 1 goes
        // to the sleep or sport title.
        if (this.showHeartRate && position == 1) {
            return 1;
        }
        if (this.showSleep) {
            int sleepTitlePosition = 1;
            if (this.showHeartRate) {
                sleepTitlePosition = 2;
            }
            if (position == sleepTitlePosition) {
                return 2;
            }
            if (this.sleepItems.size() > 0) {
                sleepTitlePosition = this.showHeartRate ? 3 : 2;
                // Sleep rows fill positions from 3 (or 2 without heart rate) up to, but not
                // including, that start plus the sleep count.
                if (position < this.sleepItems.size() + sleepTitlePosition) {
                    return 3;
                }
            }
        }
        if (this.showSleep) {
            int sleepItemsStart = this.showHeartRate ? 3 : 2;
            // With sleep shown, the sport title sits right after the last sleep row, or right
            // after the sleep title when there are none. Every later position is a sport row.
            if (position == this.sleepItems.size() + sleepItemsStart) {
                return 4;
            }
            return 5;
        }
        // Without sleep, the sport title follows the header and the optional heart card, and every
        // later position is a sport row.
        int sportTitlePosition = this.showHeartRate ? 2 : 1;
        if (position == sportTitlePosition) {
            return 4;
        }
        return 5;
    }
}
