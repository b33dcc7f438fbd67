/*
 * Builds a shareable image of one sport record. createPresenter reads the sport id and type from
 * the arguments. onViewCreated binds the header, background and bottom area and, for sports with a
 * path, creates a map and PathTracker. onDataChanged subscribes to the view model so record data
 * fills the grid and path segments draw the route. shareImage snapshots the map, renders the whole
 * scroll content into an RGB_565 bitmap, paints the snapshot at the map's position and caches the
 * result until onDestroy recycles it.
 */
package speech.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsazo.fitness.core.data.pojo.SportDataType;
import com.torsazo.fitness.core.data.pojo.SportType;
import com.torsazo.wear.util.UnitsUtility;

import java.util.ArrayList;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

/**
 * Sport path share fragment.
 */
public class SportShareFragment extends
        BaseShareFragment implements DetailView<SportShareViewModel> {
    private String sportId;

    private GridView dataGrid;

    /**
     * Created only for shareable sport types; it stays null otherwise, as does mapHelper.
     */
    MapContainer mapView;

    private ViewGroup mapContainer;

    private ScrollView scrollView;

    private View bottomArea;

    private SportType sportType;

    private RelativeLayout pathArea;

    /**
     * Cached composite image; once built, shareImage hands it back without redrawing, and
     * onDestroy recycles it.
     */
    private Bitmap shareBitmap;

    private TextView durationView;

    private PathTracker mapHelper;

    /**
     * Holds the bindings for the current view model and is cleared whenever a new model arrives.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Distance of the current record, written by updateSportInfo and read by updateHeartRateChart
     * for the route label.
     */
    private int totalCount;

    private TextView sportTypeName;

    private boolean imperial;

    @Override
    public void shareImage(@NonNull final ShareCallback callback) {
        // The map snapshot is asynchronous, so composing the image and calling back happen inside
        // the snapshot lambda.
        if (shareBitmap == null) {
            if (mapHelper != null && mapHelper.getMap() != null) {
                mapHelper.getMap().snapshot(bitmap -> {
                    SportShareFragment.this.drawShareImage(callback, bitmap);
                });
            }
        } else {
            callback.onShare(shareBitmap);
        }
    }

    private void drawShareImage(@NonNull final ShareCallback callback, Bitmap mapBitmap) {
        // Uses the height of the scroll view's only child so the bitmap covers the full scrollable
        // content, not just the visible part.
        final int totalHeight = scrollView.getChildAt(0).getHeight();
        shareBitmap = Bitmap.createBitmap(scrollView.getWidth(), totalHeight,
                Bitmap.Config.RGB_565);
        final Canvas canvas = new Canvas(shareBitmap);
        // Renders the views into shareBitmap; the map snapshot is then painted over them.
        scrollView.draw(canvas);
        shareBitmap = composeBitmap(
                computeLeftOffset(mapView.getView()),
                computeTopOffset(mapView.getView()), mapBitmap,
                scrollView.getWidth(), totalHeight);
        callback.onShare(shareBitmap);
    }

    /**
     * Sums getLeft along the parent chain until the fragment root, giving an offset relative to
     * that root; a view at 12 inside a parent at 20 that sits directly in the root gives 32. The
     * view must lie inside the fragment's view hierarchy.
     */
    private int computeLeftOffset(View view) {
        if (view.getParent() == getView()) {
            return view.getLeft();
        }
        return view.getLeft() + computeLeftOffset((View) view.getParent());
    }

    private int computeTopOffset(View view) {
        if (view.getParent() == getView()) {
            return view.getTop();
        }
        return view.getTop() + computeTopOffset((View) view.getParent());
    }

    /**
     * Draws onto the cached shareBitmap in place and returns it; a null map snapshot leaves the
     * rendered views as they are.
     */
    private Bitmap composeBitmap(int mapLeft, int mapTop, Bitmap mapBitmap, int width, int height) {
        final Canvas canvas = new Canvas(shareBitmap);
        if (mapBitmap != null) {
            canvas.drawBitmap(mapBitmap, mapLeft, mapTop, null);
        }
        return shareBitmap;
    }

    @NonNull
    @Override
    protected BasePresenter2 createPresenter() {
        // sportType and imperial set here are read by onViewCreated and the data callbacks, so
        // this must run before them.
        sportId = getArguments().getString("sportId");
        sportType = (SportType) getArguments().getSerializable("type");
        imperial = UnitsUtility.isImperial(getContext());
        final SportShareViewModel model = new SportShareViewModel(sportId);
        model.setImperial(imperial);
        return model;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.health_fragment_sport_share_path, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Constructed only for its side effect of filling the header views.
        new ShareHeaderBinder(getContext(), view, sportType);
        scrollView = (ScrollView) findView(view, R.id.share_path_scrollview);
        View bgView = view.findViewById(R.id.share_path_bg);
        bgView.setBackground(SportShareUtils.createBackground(getContext(), sportType));
        sportTypeName = (TextView) findView(view, R.id.sport_type_name);
        durationView = (TextView) findView(view, R.id.sport_duration);
        pathArea = (RelativeLayout) findView(view, R.id.path_area);
        // Outline clipping exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pathArea.setClipToOutline(true);
        }
        mapContainer = (ViewGroup) findView(view, R.id.map_container);
        // Sport types without a path get no map, which is why the lifecycle methods and shareImage
        // check mapHelper for null.
        if (SportShareUtils.isShareable(sportType)) {
            mapView = SportDataManager.getProvider().createMapView(mapContainer);
            mapHelper = new PathTracker(requireActivity(), mapView, sportType);
            mapHelper.setShareMode(true);
        }

        dataGrid = (GridView) findView(view, R.id.share_datas_grid);
        bottomArea = findView(view, R.id.share_bottom_area);
        // The source text is always the sport one; band sports get the band logo instead of the
        // watch logo.
        SportShareUtils.bindSourceAndDevice(bottomArea, true, false, SportShareUtils.isBandSport(sportType));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the map and frees the bitmap's memory.
        if (mapHelper != null) {
            mapHelper.onDestroy();
        }
        if (shareBitmap != null) {
            shareBitmap.recycle();
            shareBitmap = null;
        }
    }

    @Override
    public void onDataChanged(@Nullable SportShareViewModel model) {
        // Dropping the old bindings stops a replaced model from updating the views; a null model
        // only unbinds.
        subscriptions.clear();
        if (model != null) {
            subscriptions.add(DataBindings.bind(model.getSportInfo(),
                    (disposable, info) -> {
                        updateSportInfo(disposable, info);
                    }));
            subscriptions.add(DataBindings.bind(model.getHeartRates(),
                    (disposable, segments) -> {
                        updateHeartRateChart(disposable, segments);
                    }));
        }

    }

    private void updateSportInfo(Observable2 sub, SportRecordModel record) {
        final SportTypeConfig.Entry item =
                SportTypeConfig.getInstance().getEntries().get(sportType);
        sportTypeName.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
        sportTypeName.setText(item.nameRes);
        durationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_time, 0, 0, 0);
        durationView.setText(SportShareUtils.formatDuration(requireContext(), record));
        // The record type selects a row of the calculator's item table; only duration, distance,
        // speed and calorie items of that row go to the grid.
        int dataType = Converter.toIndex(record.type);
        int positionCount = SportCalculator.getItemCount(record.type);
        // If segments arrive before the record, the route label is built with this still at its
        // previous value, 0 at first.
        totalCount = record.distance;
        final List<SportDataItem> items = new ArrayList<>();
        for (int index = 0; index < positionCount; index++) {
            if (isShareDataType(SportCalculator.getDataItems(record)[dataType][index].type)) {
                items.add(SportCalculator.getDataItems(record)[dataType][index]);
            }
        }
        dataGrid.setAdapter(new SportDataAdapter(getContext(), items));
    }

    private void updateHeartRateChart(Observable2 sub, List segments) {
        // The path is drawn only for shareable sports with more than two segments; otherwise the
        // path area keeps its layout visibility.
        if (SportShareUtils.isShareable(sportType)) {
            if (segments != null && segments.size() > 2) {
                pathArea.setVisibility(View.VISIBLE);
                // The label is the formatted distance followed by its unit in the chosen unit
                // system.
                String text = SportFormatter.formatValue(SportDataType.Distance, totalCount, imperial)
                        + SportFormatter.getUnit(getResources(), imperial, SportDataType.Distance);
                mapHelper.showPath(segments, text);
            }
        }
    }

    private boolean isShareDataType(SportDataType dataType) {
        return dataType == SportDataType.Duration
                || dataType == SportDataType.Distance
                || dataType == SportDataType.Speed
                || dataType == SportDataType.Calorie;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards pause and resume to the map helper when one exists.
        if (mapHelper != null) {
            mapHelper.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapHelper != null) {
            mapHelper.onResume();
        }
    }

    @NonNull
    @Override
    protected DetailView getDetailView() {
        return this;
    }

}
