/*
 * Shows one month of records as a text calendar above a RecyclerView of day header rows and record
 * rows. onCreateView builds both views from monthDate, sportDates and items, so these must hold
 * the month's data before the view is made, or calendarView and adapter must be refreshed
 * afterwards. RowAdapter reads items by position, uses each row's type as its view type, and asks
 * describe for a record's text. Row taps reach the list through the OnItemTouchListener from
 * createItemTouchListener, for which ItemTouchListener is a ready form that reports the tapped
 * row's position.
 */
package speech.sdk;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.subscriptions.CompositeSubscription;

/**
 * A month of history records: a calendar of the month (monthDate) with the days that have records
 * marked, above the records grouped by day, each day under a header row. The page's model hands
 * its records to buildItems, which fills items and sportDates.
 */
public abstract class BaseListFragment<T> extends BaseFragment2 {
    /** A row of the list: type 1 is the header of a day (date), type 2 a record (data). */
    public static class ListItem<T> {
        public final Date date;
        public final T data;
        public final int type;
        /**
         * The group flags are not final, so a row's place in its day can be changed after the row
         * is built.
         */
        public boolean firstInGroup;
        public boolean lastInGroup;

        public ListItem(Date date, T data, int type, boolean firstInGroup, boolean lastInGroup) {
            this.date = date;
            this.data = data;
            this.type = type;
            this.firstInGroup = firstInGroup;
            this.lastInGroup = lastInGroup;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /** Reports a tap on a row of the list with the row's position. */
    public static class ItemTouchListener extends RecyclerView.SimpleOnItemTouchListener {
        private final GestureDetector detector;
        private final OnItemClickListener listener;

        public ItemTouchListener(Context context, OnItemClickListener listener) {
            this.listener = listener;
            // With onSingleTapUp returning true, detector.onTouchEvent returns true only on the up
            // event of a single tap, so scrolls and long presses are not reported as clicks.
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView list, @NonNull MotionEvent e) {
            View child = list.findChildViewUnder(e.getX(), e.getY());
            // getChildAdapterPosition gives NO_POSITION while a child's adapter position is
            // unknown; such taps are dropped rather than passed on with a bad position.
            if (child != null && detector.onTouchEvent(e)
                    && list.getChildAdapterPosition(child) != RecyclerView.NO_POSITION) {
                listener.onItemClick(child, list.getChildAdapterPosition(child));
            }
            // Returning false never takes the gesture from the list, so rows still scroll and this
            // listener keeps seeing the later events of the touch.
            return false;
        }
    }

    /** The month as text: its days in weeks of seven, the days in sportDates in bold colour. */
    public static class CalendarView extends TextView {
        private final Date month;

        public CalendarView(Context context, Date month) {
            super(context);
            // A null month shows the current month.
            this.month = month == null ? new Date() : month;
            // Monospace gives every three-character day cell the same width, so days line up in
            // week columns.
            setTypeface(Typeface.MONOSPACE);
            setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            // Draws the month with no marked days at once, so the view has text before any
            // sportDates arrive.
            setSportDates(new ArrayList<Integer>());
        }

        /**
         * Rebuilds the whole text on each call; sportDates holds day-of-month numbers, and numbers
         * outside 1 to the month's length mark nothing.
         */
        public void setSportDates(List<Integer> sportDates) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(month);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Blank cells before the 1st: the weekday of the 1st counted from the locale's first
            // day of the week, with +7 keeping the difference non-negative before % 7. A month
            // starting on Wednesday (4) with weeks from Sunday (1) gives (4 - 1 + 7) % 7 = 3; one
            // starting on Sunday with weeks from Monday (2) gives (1 - 2 + 7) % 7 = 6.
            int offset = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
            SpannableStringBuilder text = new SpannableStringBuilder(
                    DateFormat.format("yyyy-MM", month)).append('\n');
            for (int i = 0; i < offset; i++) {
                text.append("   ");
            }
            // The real length of this month, so February gives 28 or 29.
            int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int day = 1; day <= days; day++) {
                int start = text.length();
                // Right-aligned in three characters, the same width as each blank cell above.
                text.append(String.format(Locale.US, "%3d", day));
                // The int day is boxed to an Integer, so the match is by value.
                if (sportDates.contains(day)) {
                    text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), 0);
                    text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(),
                            com.torsazo.companion.R.color.colorAccent)), start, text.length(), 0);
                }
                // Breaks after the seventh cell of each row: with offset 3, day 4 fills cell 7 and
                // the next day starts a new line; day < days keeps a break from trailing the last
                // day.
                if ((offset + day) % 7 == 0 && day < days) {
                    text.append('\n');
                }
            }
            setText(text);
        }
    }

    protected final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * The rows the adapter shows, read by position on every bind; after changing it the adapter
     * must be notified.
     */
    protected final List<ListItem<T>> items = new ArrayList<>();
    /**
     * Days of this month that have records, read when the calendar is built in onCreateView.
     */
    protected final List<Integer> sportDates = new ArrayList<>();
    /**
     * The month the calendar shows, read only in onCreateView; null means the current month.
     */
    protected Date monthDate;
    protected RecyclerView.Adapter adapter;
    protected CalendarView calendarView;

    /** The rows for these records, sorted as the list shows them; sportDates gets their days. */
    protected abstract List<ListItem<T>> buildItems(List<T> records, List<Integer> sportDates);

    /**
     * May return null, which leaves the rows without a tap listener.
     */
    protected abstract RecyclerView.OnItemTouchListener createItemTouchListener();

    /** The text of a record's row. */
    protected CharSequence describe(T record) {
        // A sleep row reads as start time, a dash, end time, then the score, for example "23:10 -
        // 07:05    82".
        if (record instanceof HistoryViewModel.SleepItem) {
            HistoryViewModel.SleepItem sleep = (HistoryViewModel.SleepItem) record;
            return DateFormat.format("HH:mm", sleep.startTime) + " - "
                    + DateFormat.format("HH:mm", sleep.endTime) + "    " + sleep.score;
        }
        // A sport row reads as start time, the sport type, then the completion with a % sign.
        if (record instanceof HistoryViewModel.SportItem) {
            HistoryViewModel.SportItem sport = (HistoryViewModel.SportItem) record;
            return DateFormat.format("HH:mm", sport.startTime) + "  " + sport.sportType + "    "
                    + sport.percentCompletion + "%";
        }
        // Any other record falls back to String.valueOf, so a null record shows as "null".
        return String.valueOf(record);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Built anew each time the view is made, so a recreated view picks up the current
        // monthDate and sportDates.
        calendarView = new CalendarView(context, monthDate);
        calendarView.setSportDates(sportDates);
        root.addView(calendarView);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RowAdapter();
        list.setAdapter(adapter);
        RecyclerView.OnItemTouchListener touchListener = createItemTouchListener();
        if (touchListener != null) {
            list.addOnItemTouchListener(touchListener);
        }
        // Height 0 with weight 1 lets the list take all the height left below the calendar.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    private class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            // 12 dp converted to pixels for this screen, for example 24 px at density 2.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    parent.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);
            // viewType is the row's ListItem.type from getItemViewType, so header rows (type 1)
            // get bold text.
            if (viewType == 1) {
                row.setTypeface(Typeface.DEFAULT_BOLD);
            }
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Header rows show their date in the default date format of the default locale; every
            // other row shows describe of its record.
            ListItem<T> item = items.get(position);
            ((TextView) holder.itemView).setText(item.type == 1
                    ? java.text.DateFormat.getDateInstance().format(item.date)
                    : describe(item.data));
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
