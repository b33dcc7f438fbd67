/*
 * Builds a shareable sleep summary and exports it as an image. createModel builds a
 * SleepRecordFetcher from the "sleepId" argument, and bind subscribes to its records. Each
 * non-null record redraws the sleep chart and rebuilds a row of per-stage duration cells. It also
 * replaces the grid with a ShareDataAdapter holding time in bed, score, start time and end time.
 * The share button renders the scroll content into a bitmap and passes it to ShareImageTask; the
 * back button finishes the activity.
 */
package speech.sdk;

import static speech.sdk.ViewObservables.findView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.fitness.core.data.pojo.SportType;
import com.torsazo.sleep.data.pojo.SleepRecord;
import com.torsazo.sleep.ui.view.SleepView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.subscriptions.CompositeSubscription;

public class SleepShareFragment extends BaseFragment2 implements DetailView<SleepRecordFetcher> {

    private ScrollView scrollView;
    private GridView gridView;
    private Bitmap bitmap;

    @Override
    @NonNull
    protected BasePresenter2 createModel() {
        // The id arrives under "sleepId", not the "sportId" key the detail fragments use.
        String sportId = getArguments().getString("sleepId");
        return new SleepRecordFetcher(sportId);
    }

    private LinearLayout detailContainer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.health_fragment_sleep_share, container, false);
        detailContainer = view.findViewById(R.id.share_detail_container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new ShareHeaderBinder(getContext(), view, SportType.Unknown);
        scrollView = (ScrollView) findView(view, R.id.share_sleep_scrollview);
        view.findViewById(R.id.share_path_bg).setBackground(SleepBackgrounds.createBackground(getContext()));
        gridView = (GridView) findView(view, R.id.share_datas_grid);

        view.findViewById(R.id.base_title_bar_back).setOnClickListener(clickListener);
        view.findViewById(R.id.share_event).setOnClickListener(clickListener);
        TextView hintView = (TextView) findView(view, R.id.share_sport_msg);
        hintView.setText(getString(R.string.health_sport_share_sleep_msg));
        hintView.setVisibility(View.VISIBLE);
        sleepView = (SleepView) findView(view, R.id.sleep_view);
    }

    /**
     * 保存ScrollView内容为图片
     */
    private Bitmap captureScrollView() {
        // The bitmap is sized to the first child's full height rather than the visible height, so
        // it can hold the whole scrolled content.
        int height = scrollView.getChildAt(0).getHeight();
        // ARGB_8888 takes four bytes per pixel, so a 1080 by 3000 capture uses 12,960,000 bytes.
        bitmap = Bitmap.createBitmap(scrollView.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        scrollView.draw(canvas);
        return bitmap;
    }

    private SleepView sleepView;

    private CompositeSubscription disposables = new CompositeSubscription();
    /**
     * Maps each listed stage to its value TextView, so showRecord can fill in durations after
     * showTimeTypes builds the cells.
     */
    private Map<SleepRecord.TimeType, TextView> timeViews = new HashMap<>();
    /**
     * Holds the stages currently shown. showRecord iterates over it after showTimeTypes updates
     * it, so the two stay in step.
     */
    private SleepRecord.TimeType[] visibleTypes = new SleepRecord.TimeType[0];

    private void showTimeTypes(SleepRecord record) {
        // Old cells are removed before new ones are added, so repeated records do not pile up
        // rows. timeViews entries are overwritten per stage rather than cleared.
        detailContainer.removeAllViews();

        // Without REM three stages are listed and with REM four; unlike the depth tab, InBed and
        // FallAsleep are left out here.
        if (record == null) {
            visibleTypes = new SleepRecord.TimeType[0];
        } else if (record.getSegment(SleepRecord.TimeType.Rem) == null) {
            visibleTypes = new SleepRecord.TimeType[]{
                    SleepRecord.TimeType.Awake,
                    SleepRecord.TimeType.LightSleep,
                    SleepRecord.TimeType.DeepSleep
            };
        } else {
            visibleTypes = new SleepRecord.TimeType[]{
                    SleepRecord.TimeType.Awake,
                    SleepRecord.TimeType.Rem,
                    SleepRecord.TimeType.LightSleep,
                    SleepRecord.TimeType.DeepSleep,
            };
        }
        // Weight 1 on every cell gives the cells equal shares of the container along its
        // orientation: four cells take a quarter each.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        for (SleepRecord.TimeType type : visibleTypes) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.health_share_item, detailContainer, false);
            TextView valueView = view.findViewById(R.id.share_value);
            TextView typeView = view.findViewById(R.id.share_type_des);

            String desc = SleepTextFormatter.getSleepTypeDescription(getContext(), type);
            typeView.setText(desc);
            valueView.setTextColor(SleepColors.getSleepTypeColor(getContext(), type));
            timeViews.put(type, valueView);
            detailContainer.addView(view, params);
        }
    }

    @Override
    public void bind(SleepRecordFetcher model) {
        // Clearing first drops an earlier fetcher's subscription; null only unsubscribes.
        disposables.clear();

        if (model != null) {
            disposables.add(Observables.subscribe(model.getRecords(),
                    (observable, record) -> showRecord(observable, record)));
        }
    }

    private void showRecord(Observable2 observable, SleepRecord record) {
        // A null record is ignored, leaving the previous content on screen.
        if (record == null) {
            return;
        }

        sleepView.setSleepRecord(record);
        // Must run before the loop below, which relies on visibleTypes and timeViews being rebuilt
        // for this record.
        showTimeTypes(record);

        for (SleepRecord.TimeType type : visibleTypes) {
            int during = (int) TimeUnit.MILLISECONDS.toMinutes(record.getDuration(type));
            TextView textView = timeViews.get(type);
            textView.setText(SleepTextFormatter.formatDuration(getContext(), during));
        }

        int time = (int) TimeUnit.MILLISECONDS.toMinutes(record.getDuration(SleepRecord.TimeType.InBed));
        // The order must match ShareDataAdapter's labels: time in bed, rounded score, start time,
        // end time. The score at index 1 is a plain integer string so the adapter can parse it for
        // its color.
        List<String> values = new ArrayList<>();
        values.add(SleepTextFormatter.formatDuration(getContext(), time).toString());
        values.add(String.valueOf(Math.round(record.score)));
        values.add(SleepTextFormatter.formatTimeMillis(getContext(), record.startTime).toString());
        values.add(SleepTextFormatter.formatTimeMillis(getContext(), record.endTime).toString());

        // A new adapter per record replaces the grid content instead of updating it in place.
        gridView.setAdapter(new ShareDataAdapter(getContext(), values));
    }

    @NonNull
    @Override
    protected DetailView getViewCallback() {
        return this;
    }

    private View.OnClickListener clickListener = view -> handleClick(view);

    private void handleClick(View view) {
        if (view.getId() == R.id.base_title_bar_back) {
            getActivity().finish();
        } else if (view.getId() == R.id.share_event) {
            // The captured bitmap is also stored in the bitmap field, replacing any earlier
            // capture.
            bitmap = captureScrollView();
            if (bitmap != null) {
                ShareImageTask task = new ShareImageTask(getContext());
                task.execute(bitmap);
            }
        }
    }
}
