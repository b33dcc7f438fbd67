/*
 * Shows one month of sleep items as a list grouped by day, with a header row per day, and marks
 * the days that have sleep on a calendar. createPresenter picks the month and asks a RangeSyncTask
 * for it. onDataLoaded subscribes to its sleep items, and each delivery rebuilds the rows and day
 * numbers through refreshDates and buildItems. Tapping an item row opens its sleep details.
 */
package speech.sdk;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torsazo.health.companion.HealthSleepDetailsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MonthSleepListFragment extends BaseListFragment<HistoryViewModel.SleepItem> implements DetailView<RangeSyncTask> {

    @NonNull
    @Override
    protected BasePresenter2 createPresenter() {
        // Without a monthDate (a start with no extras) the list is of this month.
        Date date = getArguments() == null ? null : (Date) getArguments().getSerializable("monthDate");
        monthDate = date == null ? new Date() : date;
        RangeSyncTask presenter = new RangeSyncTask();
        presenter.reload(DateRanges.startOfMonth(monthDate), DateRanges.endOfMonth(monthDate));
        return presenter;
    }

    @Override
    public void onDataLoaded(RangeSyncTask presenter) {
        // Clearing first drops the subscription from any earlier presenter, so one delivery does
        // not refresh the list twice.
        subscriptions.clear();
        if (presenter != null) {
            subscriptions.add(
                    Observables.subscribe(presenter.getSleepItems(),
                            (id, items) -> refreshDates(id, items)));
        }
    }

    private void refreshDates(Observable2 presenter, List items) {
        this.items.clear();
        this.sportDates.clear();
        this.items.addAll(buildItems(items, sportDates));
        adapter.notifyDataSetChanged();
        calendarView.setSportDates(sportDates);
    }

    @Override
    protected List<ListItem<HistoryViewModel.SleepItem>> buildItems(
            List<HistoryViewModel.SleepItem> items, List<Integer> sportDates) {
        List<ListItem<HistoryViewModel.SleepItem>> result = new ArrayList<>();
        // On null or empty input sportDates is left as it was; refreshDates has already cleared
        // it.
        if (items == null || items.size() == 0) return result;

        sportDates.clear();

        // A header row precedes the first item of each day; the last item of a day closes its group.
        Calendar calendar = Calendar.getInstance();
        for (HistoryViewModel.SleepItem item : items) {
            calendar.setTime(item.endTime);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            // Days are keyed by day of month. Example: items ending on the 3rd, 3rd and 5th give
            // header 3, item (first), item, header 5, item (first), with lastInGroup set on the
            // second and last items and sportDates [3, 5].
            if (!sportDates.contains(dayOfMonth)) {
                int size = result.size();
                if (size > 0) {
                    result.get(size - 1).lastInGroup = true;
                }
                result.add(new ListItem(calendar.getTime(), null, 1, false, false));
                sportDates.add(dayOfMonth);
                result.add(new ListItem(null, item, 2, true, false));
            } else {
                // An item whose day was already seen joins the current group even if other days
                // came between, since only day membership is checked.
                result.add(new ListItem(null, item, 2, false, false));
            }
        }

        Collections.sort(sportDates);

        int size = result.size();
        if (size > 0) result.get(size - 1).lastInGroup = true;

        return result;
    }

    @Override
    protected RecyclerView.OnItemTouchListener createItemTouchListener() {
        return new ItemTouchListener(getActivity(), MonthSleepListFragment.this::onItemClick);
    }

    /**
     * Header rows (type 1) ignore taps; item rows pass sleepId under the sportId extra.
     */
    private void onItemClick(View view, int position) {
        ListItem<HistoryViewModel.SleepItem> listItem = items.get(position);
        HistoryViewModel.SleepItem item = listItem.data;
        if (listItem.type == 2) {
            Intent intent = new Intent(getContext(), HealthSleepDetailsActivity.class);
            intent.putExtra("sportId", item.sleepId);
            startActivity(intent);
        }
    }

    @NonNull
    @Override
    protected DetailView getCallback() {
        return this;
    }
}
