/*
 * Shows and edits the list of weather locations kept in a wearable data item as one colon-joined
 * string of names. On start, if the watch link is up, LoadLocationsTask reads the data items in
 * the background. It picks the item whose URI authority matches a key, by default the local node's
 * id, and turns its names into rows: a current-location row first, one row per saved name, and an
 * add row last. The adapter's list is the shared state; adding, removing and dragging rows each
 * rebuild the joined string from it and write it back through saveLocation. A reverse-geocoding
 * request fills in the current-location row's label later.
 */
package com.torsazo.companion.weather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.companion.AppInitializer;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.weather.WeatherLocationDataItemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import speech.sdk.AcceptLanguageJsonRequest;
import speech.sdk.AppChecker;
import speech.sdk.BaseActivity;
import speech.sdk.ConfirmDialog;
import speech.sdk.DataEvent2;
import speech.sdk.DataItemBuffer;
import speech.sdk.DragAdapter;
import speech.sdk.DragItemCallback;
import speech.sdk.DragListener;
import speech.sdk.DragViewHolder;
import speech.sdk.GeoPoint2;
import speech.sdk.GeoResponse;
import speech.sdk.JsonParser;
import speech.sdk.Logger2;
import speech.sdk.LocationManager;
import speech.sdk.NodeApi;
import speech.sdk.WearableApi;

public class WeatherLocationActivity extends BaseActivity
        implements DragListener {

    private static final String TAG = "WeatherLocationActivity";

    /**
     * Request code used when the add row opens SearchLocationActivity, and matched again in
     * onActivityResult.
     */
    private final static int ADD_LOCATION_REQUEST = 100;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ItemTouchHelper itemTouchHelper;

    private View disconnectedView;
    private ProgressBar progressBar;

    private CityListAdapter adapter;

    /**
     * Key handed back by the load task. Later tasks get it in their constructor, so they skip the
     * node lookup.
     */
    protected String currentLocationName;
    /**
     * Geocoded name of the current position, written into the row whose id is 0.
     */
    private String cityName;
    /**
     * Location returned from the search screen while a load was still running; loadCallback adds
     * it once the rows are set.
     */
    private String pendingLocation;
    /**
     * Non-null from startLoadTask until onStop; onActivityResult reads its status to decide
     * whether to defer an add.
     */
    protected AsyncTask loadTask;

    /**
     * Runs on the main thread after a load. It hides the spinner, stores the key, starts
     * geocoding, fills the adapter and then adds any pending location.
     */
    protected OnLocationsLoadedListener loadCallback = new OnLocationsLoadedListener() {
        @Override
        public void onLocationsLoaded(final List<LocationItem> items, final String locationName) {
            progressBar.setVisibility(View.GONE);
            // loadLocations returns null on cancel or a failed read. In that case the rows already
            // shown stay as they are.
            if (null == items || 0 == items.size()) {
                return;
            }
            currentLocationName = locationName;
            requestCityName();
            adapter.setItems(items);
            // Adding only after setItems means the joined string saved by addLocation includes the
            // names just loaded.
            if (null != pendingLocation) {
                final String location = pendingLocation;
                pendingLocation = null;
                addLocation(location);
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_manage);
        initViews();
    }

    /**
     * Wires the list for dragging: ItemTouchHelper drives DragItemCallback over the adapter, and
     * drags begin from a row's order button through onStartDrag.
     */
    private void initViews() {
        setTitle(R.string.title_weather);
        disconnectedView = findViewById(R.id.view_disconnected);
        ((TextView) findViewById(R.id.text_disconnected_second)).setText(R.string.weather_location_empty_message);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        adapter = new CityListAdapter(this);
        ItemTouchHelper.Callback callback = new DragItemCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void showDisconnectedView(final boolean isShow) {
        if (isShow) {
            disconnectedView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            disconnectedView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * May return null; requestCityName checks for that before building its request.
     */
    protected GeoPoint2 getCurrentLocation() {
        GeoPoint2 geoPoint = GeoPoint2.fromLabel(LocationManager.getInstance().getLocationClient().getLastLocation());
        return geoPoint;
    }


    /**
     * Reverse-geocodes the last known position and writes the resulting name into the
     * current-location row. Errors are only logged.
     */
    private void requestCityName() {
        GeoPoint2 currentLocation = getCurrentLocation();
        if (null == currentLocation) {
            return;
        }
        // Latitude and longitude are formatted to ten decimal places into the query.
        String geoParams = String.format("http://m.weather-app.example/route/location-service/geodecoder?lat=%1$.10f&lng=%2$.10f&high_precision=false",
                currentLocation.getLat(), currentLocation.getLng());
        AcceptLanguageJsonRequest reqeust =
                new AcceptLanguageJsonRequest(Request.Method.GET, geoParams, null,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {
                                GeoResponse geoResponse = JsonParser.fromJson(response, GeoResponse.class);
                                Logger2.d(TAG, "location city response is " + geoResponse.toString());
                                // Overseas gives the bare city. Otherwise the sublocality is
                                // appended straight after the city with no separator.
                                if (AppChecker.isOverseas(WeatherLocationActivity.this)) {
                                    cityName = geoResponse.city;
                                } else {
                                    cityName = geoResponse.city + geoResponse.sublocality;
                                }
                                // Only the current-location row has id 0, since buildLocationItems
                                // numbers saved rows from 1.
                                for (LocationItem item : adapter.items) {
                                    if (0 == item.id) {
                                        item.name = cityName;
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(final VolleyError volleyError) {
                                // Falls back to a fixed text when the error carries no message.
                                Logger2.e(TAG, volleyError.getMessage() == null ? "location to city error." : volleyError.getMessage());
                            }
                        });
        AppInitializer.getInstance(this).appRequestQueue.add(reqeust);
    }

    @Override
    public void onStartDrag(final RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isConnected()) {
            showDisconnectedView(false);
            progressBar.setVisibility(View.VISIBLE);
            startLoadTask();
        } else {
            showDisconnectedView(true);
        }
    }

    /**
     * An AsyncTask can be executed only once. onStop clears the field, so each start normally
     * builds a new task here.
     */
    protected void startLoadTask() {
        if (null == loadTask) {
            // Application context is passed in. currentLocationName is null on the first load,
            // which makes the task look up the local node id.
            loadTask = new LoadLocationsTask(getApplicationContext(), TorsazoClient.getInstance(), loadCallback, currentLocationName);
        }
        loadTask.execute();
    }


    protected boolean isConnected() {
        return TransmitionClient.getInstance().isConnected();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // cancel(true) makes publishResults skip the callback. Clearing the field lets the next
        // onStart build a new task.
        super.onStop();
        if (null != loadTask) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onDestroy() {
        // Detaches animator and adapter from the view before the references are dropped.
        if (null != recyclerView) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        layoutManager = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked. Any non-null result carrying a "data" extra is added. While
        // the list is loading, it is added once the rows are there, since the saved list is built
        // from them.
        if (requestCode == ADD_LOCATION_REQUEST) {
            if (data != null) {
                String location = data.getStringExtra("data");
                if (null != loadTask && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    pendingLocation = location;
                } else {
                    addLocation(location);
                }
            }
        }
    }

    /**
     * Adds one name. It saves the full joined list first, then inserts the row locally and shows a
     * success dialog. It stops early when disconnected or when any row already has that name.
     */
    private void addLocation(String locations) {
        if (!checkConnection()) {
            return;
        }

        if (containsLocation(locations)) {
            return;
        }

        // Only saved rows (type 1) are joined, so the current and add rows never reach the data
        // item.
        final String previousLocations = joinLocationNames(adapter.getItems());
        String localCity = locations;
        // With saved rows A and B and new name C this gives "A:B:C". With no saved rows it is just
        // "C".
        if (!TextUtils.isEmpty(previousLocations)) {
            localCity = previousLocations + ":" + locations;
        }
        // Hook that receives the full joined string before it is saved; empty here.
        onLocationAdded(localCity);

        saveLocation(localCity);
        // The new row goes before the add row, with an id no other row has.
        final List<LocationItem> items = adapter.getItems();
        final LocationItem added = new LocationItem();
        added.name = locations;
        added.type = 1;
        for (LocationItem item : items) {
            // The new id is one more than the largest existing id. Rows with ids 0, 1, 2 and add
            // row 3 give 4, which keeps stable ids unique.
            added.id = Math.max(added.id, item.id + 1);
        }
        // Index size minus one is just before the add row. For [current, A, add] the new row lands
        // at index 2. An empty list puts it at 0.
        items.add(Math.max(0, items.size() - 1), added);
        adapter.notifyDataSetChanged();
        // The add row moved down one place, so the drag bounds must be recomputed.
        adapter.setDragRange();

        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitleAndMessage(getResources().getString(R.string.location_add_success_title),
                getResources().getString(R.string.location_add_success_content));
        dialog.setSingleButton(getResources().getString(R.string.dialog_optimise_cancel));
        dialog.setOnDialogListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onSubmit() {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {

            }
        });

        dialog.show();
    }

    protected void onLocationAdded(final String locations) { }

    /**
     * Writes the whole list as one string, replacing what the data item held.
     */
    protected void saveLocation(final String locations) {
        WeatherLocationDataItemUtil.putDataItem(TorsazoClient.getInstance(), locations);
    }


    /**
     * Compares the name against every row, the current-location row included. On a match it shows
     * an "already exists" dialog and returns true.
     */
    private boolean containsLocation(final String location) {
        List<LocationItem> locationItems = adapter.getItems();
        for (LocationItem item : locationItems) {
            if (location.equals(item.name)) {
                final ConfirmDialog dialog = new ConfirmDialog(this, true);
                dialog.setTitleAndMessage(getResources().getString(R.string.weather_location_exists_title),
                        String.format(getResources().getString(R.string.weather_location_exists_content), location));
                dialog.setSingleButton(getResources().getString(R.string.dialog_optimise_cancel));
                dialog.setOnDialogListener(new ConfirmDialog.ConfirmDeleteListener() {
                    @Override
                    public void onSubmit() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                dialog.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a short toast and returns false when the watch link is down; used as a guard before
     * each change.
     */
    private boolean checkConnection() {
        if (!isConnected()) {
            Context context = getApplicationContext();
            CharSequence text = context.getString(R.string.card_lose_connection);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            return false;
        }
        return true;
    }

    /**
     * Joins the names of type 1 rows with ":", in list order; returns an empty string when there
     * are none.
     */
    private String joinLocationNames(final List<LocationItem> items) {
        String localCity = "";

        List<LocationItem> removeCurrentLocationItems = new ArrayList<LocationItem>();
        for (LocationItem item : items) {
            if (0 != item.type && 2 != item.type) {
                removeCurrentLocationItems.add(item);
            }
        }
        if (removeCurrentLocationItems.isEmpty()) {
            return "";
        }
        for (int i = 0; i < removeCurrentLocationItems.size(); i++) {
            if (0 == i) {
                localCity = localCity + removeCurrentLocationItems.get(i).name;
            } else {
                localCity = localCity + ":" + removeCurrentLocationItems.get(i).name;
            }
        }
        return localCity;
    }

    /**
     * Receives the built rows (or null) and the key the task used for its lookup.
     */
    public interface OnLocationsLoadedListener {
        void onLocationsLoaded(List<LocationItem> items, String locationName);
    }

    /**
     * Reads the saved location string off the main thread and builds the adapter rows from it.
     */
    static class LoadLocationsTask extends AsyncTask<Object, Object, List<LocationItem>> {
        private Context context;
        private TorsazoApiClient apiClient;
        private OnLocationsLoadedListener callback;
        /**
         * Lookup key matched against each data item's URI authority, not a place name.
         */
        private String cityName;

        public LoadLocationsTask(Context context, TorsazoApiClient client,
                                 OnLocationsLoadedListener callback, String cityName) {
            this.context = context;
            this.apiClient = client;
            this.callback = callback;
            this.cityName = cityName;
        }

        @Override
        protected List<LocationItem> doInBackground(Object... params) {
            return loadLocations(params);
        }

        @Override
        protected void onPostExecute(final List<LocationItem> result) {
            publishResults(result);
        }

        /**
         * Runs on the background thread, so the blocking await calls below are allowed here.
         */
        protected List<LocationItem> loadLocations(Object... params) {
            if (isCancelled()) {
                return null;
            }

            DataItemBuffer result = WearableApi.NODE_API.getDataItems(apiClient).await();

            // The buffer is released on both exits.
            if (!result.getStatus().isSuccess()) {
                result.release();
                return null;
            }
            // Without a key, the local node id is used, but only if at least one connected node is
            // reported.
            if(null == cityName) {
                NodeApi.GetConnectedNodesResult nodes = WearableApi.CHANNEL_API.getConnectedNodes(TorsazoClient.getInstance()).await();
                // With no connected nodes the key stays null, no item matches, and only the
                // current and add rows are built.
                if (nodes.getStatus().isSuccess() && nodes.getNodes().size() > 0) {
                    NodeApi.GetLocalNodeResult localNodeResult = WearableApi.CHANNEL_API.getLocalNode(TorsazoClient.getInstance()).await();
                    cityName = localNodeResult.getNode().getId();
                }
            }
            List<String> cityList = new ArrayList<String>();
            for (DataEvent2 event : result) {
                if (null == event) {
                    continue;
                }
                final String phoneId = event.getUri().getAuthority();
                // Each matching item with names replaces the list, so the last match in the buffer
                // wins. A match that yields no names leaves the list untouched.
                if (phoneId.equals(cityName)) {
                    final List<String> locations = splitLocations(
                            WeatherLocationDataItemUtil.createWeatherLocationFromDataItem(apiClient, event));
                    if (null != locations && !locations.isEmpty()) {
                        cityList.clear();
                        cityList.addAll(locations);
                    }
                }
            }
            // Released only after every event has been read, since the events come from this
            // buffer.
            result.release();
            final List<LocationItem> locations = buildLocationItems(cityList);
            return locations;
        }

        /**
         * Skips the callback if the task was cancelled. Otherwise it hands back the rows and the
         * key, which the activity keeps for later loads.
         */
        protected void publishResults(final List<LocationItem> result) {
            super.onPostExecute(result);
            if (isCancelled()) {
                return;
            }

            if (callback != null) {
                callback.onLocationsLoaded(result, cityName);
            }
        }

        /**
         * Splits the stored string on ":", so "A:B" gives [A, B] and "A" gives [A]; an empty or
         * null string gives null.
         */
        private List<String> splitLocations(final String locationSetting) {
            if (TextUtils.isEmpty(locationSetting)) {
                return null;
            }
            List<String> locations = new ArrayList<String>();
            if (!locationSetting.contains(":")) {
                locations.add(locationSetting);
            } else {
                // String.split drops trailing empty parts, so "A:B:" also yields [A, B].
                locations = Arrays.asList(locationSetting.split(":"));
            }
            return locations;
        }

        /**
         * Frames the names with fixed rows. [A, B] gives current (id 0), A (1), B (2) and add (id
         * 3, the size at that point).
         */
        private List<LocationItem> buildLocationItems(final List<String> locations) {
            final List<LocationItem> items = new ArrayList<LocationItem>();
            final LocationItem current = new LocationItem();
            current.id = 0;
            current.name = "";
            current.type = 0;
            items.add(current);

            if (null != locations && !locations.isEmpty()) {
                for (int i = 0; i < locations.size(); i++) {
                    final LocationItem loc = new LocationItem();
                    loc.id = i + 1;
                    loc.name = locations.get(i);
                    loc.type = 1;
                    items.add(loc);
                    Logger2.d(TAG, "load variable location : " + loc.name);
                }
            }
            final LocationItem add = new LocationItem();
            add.id = items.size();
            add.name = "";
            add.type = 2;
            items.add(add);

            return items;
        }
    }

    /**
     * One layout serves all three row kinds; bindViewHolder shows or hides parts per type.
     */
    static class CityViewHolder extends DragViewHolder {
        View itemView;
        TextView titleView;
        TextView currentPosView;
        ImageButton actionButton;
        ImageButton orderButton;
        View dividerView;

        public CityViewHolder(final View view) {
            super(view);
            itemView = view;
            titleView = (TextView) view.findViewById(R.id.title);
            currentPosView = (TextView) view.findViewById(R.id.current_pos_tv);
            actionButton = (ImageButton) view.findViewById(R.id.action);
            orderButton = (ImageButton) view.findViewById(R.id.order);
            dividerView = view.findViewById(R.id.divider);
        }
    }

    /**
     * Holds the rows and reports drag bounds so only saved rows can move. Removing and reordering
     * save the joined list immediately.
     */
    public class CityListAdapter extends DragAdapter {
        private final List<LocationItem> items = new ArrayList<LocationItem>();
        private final DragListener listener;

        public CityListAdapter(final DragListener listener) {
            // With stable ids, getItemId returns each row's id, so ids must differ across rows.
            setHasStableIds(true);
            this.listener = listener;
        }

        /**
         * Copies into the adapter's own list, then refreshes the view and the drag bounds.
         */
        public void setItems(final List<LocationItem> items) {
            this.items.clear();
            if (null != items) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
            setDragRange();
        }

        @Override
        public void setDragRange() {
            dragStart = 0;
            dragEnd = getItemCount() - 1;
            for (int i = 0; i < items.size(); i++) {
                if (0 == items.get(i).type && dragStart <= i) {
                    dragStart = i;
                }
                if (2 == items.get(i).type) {
                    dragEnd = i - 1;
                }
            }
        }

        private int dragStart;
        private int dragEnd;

        @Override
        public int getEnd() {
            return dragEnd;
        }

        @Override
        public int getStart() {
            return dragStart;
        }

        /**
         * Returns the live list, not a copy. Callers that change it must notify the adapter and
         * reset the drag range, as addLocation does.
         */
        public List<LocationItem> getItems() {
            return items;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindViewHolder((DragViewHolder) viewHolder, position);
        }

        /**
         * Every branch sets the same views for each type, since a recycled holder may carry
         * settings from a row of another type.
         */
        public void bindViewHolder(final DragViewHolder viewHolder, final int position) {
            final CityViewHolder cityHolder = (CityViewHolder) viewHolder;
            final LocationItem item = items.get(position);
            if (2 == item.type) {
                // Color value 0 is fully transparent.
                cityHolder.itemView.setBackgroundColor(0);
                cityHolder.dividerView.setVisibility(View.GONE);
            } else {
                cityHolder.itemView.setBackgroundColor(Color.WHITE);
                cityHolder.dividerView.setVisibility(View.VISIBLE);
            }
            if (1 == item.type) {
                cityHolder.orderButton.setVisibility(View.VISIBLE);
            } else {
                cityHolder.orderButton.setVisibility(View.GONE);
            }
            if (0 == item.type) {
                cityHolder.currentPosView.setVisibility(View.VISIBLE);
            } else {
                cityHolder.currentPosView.setVisibility(View.GONE);
            }

            if (1 == item.type) {
                cityHolder.titleView.setText(item.name);
                // Tapping the order button only shows a hint; dragging starts from its touch
                // listener below.
                cityHolder.orderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.card_order_tip), Toast.LENGTH_SHORT).show();
                    }
                });
                cityHolder.actionButton.setBackgroundResource(R.drawable.ic_appsdown_selector);
                cityHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (!checkConnection()) {
                            return;
                        }
                        // The position is taken when the remove button is tapped and used later,
                        // when the dialog is confirmed.
                        final int pos = cityHolder.getAdapterPosition();
                        final ConfirmDialog removeDialog = new ConfirmDialog(WeatherLocationActivity.this);
                        removeDialog.setTitleAndMessage(
                                String.format(getResources().getString(R.string.city_remove_title), item.name),
                                getResources().getString(R.string.city_remove_message));
                        removeDialog.setButtons(getResources().getString(R.string.city_cancel_remove),
                                getResources().getString(R.string.city_remove));
                        removeDialog.setOnDialogListener(new ConfirmDialog.ConfirmDeleteListener() {
                            @Override
                            public void onCancel() {
                                removeDialog.dismiss();
                            }

                            @Override
                            public void onSubmit() {
                                removeDialog.dismiss();
                                // Checked again on confirm, since the link can drop while the
                                // dialog is open.
                                if (!checkConnection()) {
                                    return;
                                }
                                // After removal the remaining saved names are joined and saved,
                                // then the view and bounds are refreshed.
                                items.remove(pos);

                                final String locations = joinLocationNames(items);
                                saveLocation(locations);
                                notifyDataSetChanged();
                                setDragRange();
                            }
                        });
                        removeDialog.show();
                    }
                });

                // Touch-down starts the drag at once. Returning false lets the click listener
                // still see the event.
                cityHolder.orderButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            listener.onStartDrag(cityHolder);
                        }
                        return false;
                    }
                });
            } else if (2 == item.type) {
                cityHolder.titleView.setText(R.string.city_add_pos);
                cityHolder.actionButton.setBackgroundResource(R.drawable.ic_appsup_selector);
                cityHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Intent intent = new Intent(WeatherLocationActivity.this,
                                SearchLocationActivity.class);
                        startActivityForResult(intent, ADD_LOCATION_REQUEST);
                    }
                });
            } else if (0 == item.type) {
                cityHolder.titleView.setText(R.string.city_current_pos);
                cityHolder.currentPosView.setText(item.name);
                cityHolder.actionButton.setBackgroundResource(R.drawable.ic_localization);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Uses the row's own id for stable ids.
         */
        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return inflateViewHolder(viewGroup, viewType);
        }

        public CityViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_weather_city,
                    parent, false);
            return new CityViewHolder(view);
        }

        /**
         * Each step of a drag swaps two neighbouring rows and saves the new order at once. With no
         * link the move is refused and the row stays put.
         */
        @Override
        public boolean onItemMove(int fromPos, int toPos) {
            if (fromPos != toPos) {
                if (!checkConnection()) {
                    return false;
                }
                Collections.swap(items, fromPos, toPos);
                notifyItemMoved(fromPos, toPos);
                saveLocation(joinLocationNames(items));
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onItemDismiss(int position) {

        }
    }

    /**
     * One list row. The id is unique among rows; the name is the stored location text, or the
     * geocoded name for the current row.
     */
    public static class LocationItem {
        public long id;
        public String name;
        public int type;   // type: 0 - current location, 1 - variable location, 2 - add location icon.
    }
}
