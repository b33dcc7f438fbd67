/*
 * Lists one month's sport records grouped by day and marks the days that have a record on the
 * month's calendar. createPresenter picks the month and loads its range. onDataLoaded subscribes
 * to the presenter's sport items, and each emission rebuilds the rows through buildItems, which
 * also refills sportDates for the calendar. Tapping a record row opens its details screen.
 */
package speech.sdk;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torsazo.health.companion.HealthSportDetailsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The sport records of a month (argument "monthDate", this month without one), grouped by day
 * under the month's calendar, as MonthSleepListFragment lists the nights; a record opens its details.
 */
public class MonthSportListFragment extends BaseListFragment<HistoryViewModel.SportItem> implements DetailView<SummaryRangeTask> {

    @NonNull
    @Override
    protected BasePresenter2 createPresenter() {
        // Without arguments or a "monthDate" entry, the current date is used. The load then covers
        // the whole month, from startOfMonth to endOfMonth of that date.
        Date date = getArguments() == null ? null : (Date) getArguments().getSerializable("monthDate");
        monthDate = date == null ? new Date() : date;
        SummaryRangeTask presenter = new SummaryRangeTask();
        presenter.reload(DateRanges.startOfMonth(monthDate), DateRanges.endOfMonth(monthDate));
        return presenter;
    }

    @Override
    public void onDataLoaded(SummaryRangeTask presenter) {
        // The old subscriptions are cleared first, so only the latest presenter's items update the
        // list.
        subscriptions.clear();
        if (presenter != null) {
            subscriptions.add(Observables.subscribe(presenter.getSportItems(),
                    (id, items) -> refreshDates(items)));
        }
    }

    private void refreshDates(List<HistoryViewModel.SportItem> records) {
        items.clear();
        // buildItems fills sportDates as a side effect, and the calendar below is then given that
        // list.
        items.addAll(buildItems(records, sportDates));
        adapter.notifyDataSetChanged();
        calendarView.setSportDates(sportDates);
    }

    @Override
    protected List<ListItem<HistoryViewModel.SportItem>> buildItems(
            List<HistoryViewModel.SportItem> records, List<Integer> sportDates) {
        // Type 1 rows are day headers and type 2 rows are records. For example, records on the
        // 3rd, the 3rd and the 5th give: header 3, record (first), record (last in group), header
        // 5, record (first and last). A day gets a header only at its first record, so a later
        // record of that day that follows another day's records joins that other day's group.
        List<ListItem<HistoryViewModel.SportItem>> result = new ArrayList<>();
        sportDates.clear();
        Calendar calendar = Calendar.getInstance();
        for (HistoryViewModel.SportItem item : records) {
            calendar.setTime(item.startTime);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            boolean first = !sportDates.contains(day);
            if (first) {
                if (!result.isEmpty()) {
                    result.get(result.size() - 1).lastInGroup = true;
                }
                // The header's date is the first record's start time, not midnight.
                result.add(new ListItem<>(calendar.getTime(), null, 1, false, false));
                sportDates.add(day);
            }
            result.add(new ListItem<>(null, item, 2, first, false));
        }
        // The final row closes the last group; an empty record list gives no rows.
        if (!result.isEmpty()) {
            result.get(result.size() - 1).lastInGroup = true;
        }
        return result;
    }

    @Override
    protected RecyclerView.OnItemTouchListener createItemTouchListener() {
        return new ItemTouchListener(getActivity(), MonthSportListFragment.this::onItemClick);
    }

    private void onItemClick(View view, int position) {
        ListItem<HistoryViewModel.SportItem> listItem = items.get(position);
        // Only record rows open details; taps on headers are ignored.
        if (listItem.type == 2) {
            Intent intent = new Intent(getContext(), HealthSportDetailsActivity.class);
            intent.putExtra("sportId", listItem.data.sportId);
            intent.putExtra("type", listItem.data.sportType);
            startActivity(intent);
        }
    }

    @NonNull
    @Override
    protected DetailView getCallback() {
        return this;
    }
}
