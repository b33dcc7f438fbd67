/*
 * Searches for places by name within a city and saves the chosen one as the home or company
 * location. Each change to the name box calls searchPoi, which sends the text and defaultCity
 * through AccountRequests. The returned locations fill PoiAdapter, and the part of each name that
 * matches the query is coloured. Tapping a result returns its name to the caller under
 * "extra_poi_address" and stores the location in AccountPrefs as home when poiType is 500, or as
 * company otherwise. defaultCity starts from the device location and can be replaced through
 * CitySettingActivity, whose result comes back with request code 502.
 */
package com.torsazo.companion.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.PoiListRequestBean;
import com.torsazo.companion.account.network.api.PoiListResponseBean;
import com.torsazo.speech.location.SpeechLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import speech.sdk.AccountPrefs;
import speech.sdk.AccountRequests;
import speech.sdk.ApiCallbacks;
import speech.sdk.AppChecker;
import speech.sdk.BaseActivity;
import speech.sdk.LocationManager;

public class PoiListActivity extends BaseActivity {
    private EditText nameEdit;
    private TextView cityView;
    private ListView poiList;

    /**
     * 500 selects the home case and 501 the company case; it is read from the intent in
     * readIntentExtras.
     */
    private int poiType;
    private PoiAdapter poiAdapter;

    private AccountPrefs locationStore;
    /**
     * City sent with every search: the located city or the default string at first, then any city
     * picked in CitySettingActivity.
     */
    private String defaultCity;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            searchPoi();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_list);
        locationStore = AccountPrefs.getInstance(this);
        // initViews must come first, because readIntentExtras sets the hint and text on nameEdit
        // and searchPoi needs poiAdapter and defaultCity.
        initViews();
        readIntentExtras();
    }

    private void finishWithAddress(String address) {
        Intent data = new Intent();
        data.putExtra("extra_poi_address", address);
        setResult(RESULT_OK, data);
        finish();
    }

    private void initViews() {
        nameEdit = (EditText) findViewById(R.id.name);
        cityView = (TextView) findViewById(R.id.city_tv);
        poiList = (ListView) findViewById(R.id.poi);

        poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PoiListResponseBean.Location location = (PoiListResponseBean.Location) poiAdapter.getItem(position);
                // When AppChecker.check passes, the address replaces the name, so the address is
                // what is returned and saved.
                if (AppChecker.check(PoiListActivity.this)) {
                    location.setName(location.getAddress());
                }

                String name = location.getName();
                // The result is set and finish requested before saving; finish does not stop this
                // method, so the save below still runs.
                finishWithAddress(name);
                // Only 500 saves as home; any other value, including 501, saves as company.
                if (poiType == 500) {
                    location.setAlias("家");
                    location.setType("驾车");
                    locationStore.setHomeLocation(location);
                } else {
                    location.setAlias("公司");
                    location.setType("驾车");
                    locationStore.setCompanyLocation(location);
                }
            }
        });

        poiAdapter = new PoiAdapter(this, null);
        poiList.setAdapter(poiAdapter);
        nameEdit.addTextChangedListener(textWatcher);

        // When AppChecker.check passes, the city is fixed: the view gets no click handler and its
        // compound drawables are cleared.
        if (!AppChecker.check(this)) {
            cityView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PoiListActivity.this, CitySettingActivity.class);
                    startActivityForResult(intent, 502);
                }
            });
        } else {
            cityView.setCompoundDrawables(null, null, null, null);
        }
        SpeechLocation location = LocationManager.getInstance().getLocation();
        if (null != location && !TextUtils.isEmpty(location.getCity())) {
            defaultCity = location.getCity();
            cityView.setText(defaultCity);
        } else {
            defaultCity = getString(R.string.poi_city_default);
            cityView.setText(defaultCity);
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        String address = null;
        if (null != intent) {
            // A missing extra defaults to 500, the home case.
            poiType = intent.getIntExtra("extra_poi_type", 500);
            address = intent.getStringExtra("extra_poi_address");
        }
        // Any value other than 501 gets the home title and hint.
        if (501 == poiType) {
            setTitle(R.string.title_company_poi);
            nameEdit.setHint(R.string.magic_address_company_hint);
        } else {
            setTitle(R.string.title_home_poi);
            nameEdit.setHint(R.string.magic_address_home_hint);
        }
        if (!TextUtils.isEmpty(address)) {
            // setText triggers the watcher, which already searches; setSelection moves the cursor
            // to the end of the text.
            nameEdit.setText(address);
            nameEdit.setSelection(address.length());
        }
        // Runs even without an address; with an empty box it only clears the highlight and list,
        // with no request.
        searchPoi();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker can return no Intent, so there is nothing to read.
        if (null == data) {
            return;
        }
        if (requestCode == 502 && resultCode == RESULT_OK) {
            String name = data.getStringExtra("extra_poi_address");
            if (!TextUtils.isEmpty(name)) {
                cityView.setText(name);
                // Only later searches use the new city; the current results are not refreshed
                // here.
                defaultCity = name;
            }
        }
    }

    private void searchPoi() {
        // Kept final so the highlight applied to this response matches the text that was sent,
        // even if the box has changed since.
        final String query = nameEdit.getText().toString();
        PoiListRequestBean bean = new PoiListRequestBean();
        bean.setName(query);
        bean.setDefaultCity(defaultCity);
        if (!TextUtils.isEmpty(bean.getName())) {
            AccountRequests.requestPoiList(this, bean, new ApiCallbacks.Callback2() {
                @Override
                public void onResponse(Object response, boolean fromCacheFiles) {
                    handleResponse((PoiListResponseBean) response, fromCacheFiles);
                }

                public void handleResponse(PoiListResponseBean response, boolean fromCacheFiles) {
                    // Only callbacks flagged fromCacheFiles are applied; other responses are
                    // dropped.
                    if (!fromCacheFiles) {
                        return;
                    }
                    // If the box was cleared while the request was pending, the results are
                    // discarded and the list is emptied.
                    if (TextUtils.isEmpty(nameEdit.getText().toString())) {
                        poiAdapter.clearLocations();
                    } else {
                        if (response.isSuccess()) {
                            PoiListResponseBean.Location[] locations = response.getLocations();
                            // An unsuccessful response or an empty result leaves the previous list
                            // on screen.
                            if (null != locations && locations.length > 0) {
                                poiAdapter.setHighlight(query);
                                poiAdapter.replaceLocations(Arrays.asList(locations));
                            }
                        }
                    }
                }

                @Override
                public void onError(VolleyError error, boolean fromCacheFiles) {
                }
            });
        } else {
            // An empty query sends no request and clears both the highlight and the rows.
            poiAdapter.setHighlight("");
            poiAdapter.clearLocations();
        }
    }

    static class PoiViewHolder {
        public TextView titleView;
        public TextView contentView;
        public View dividerView;

        public PoiViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.title);
            contentView = (TextView) view.findViewById(R.id.content);
            dividerView = view.findViewById(R.id.divider);
        }
    }

    /**
     * Keeps its own location list and the current query; the query is used to colour the matching
     * part of each title.
     */
    static class PoiAdapter extends BaseAdapter {
        private List<PoiListResponseBean.Location> locations;
        private Context context;
        private LayoutInflater inflater;
        private String highlight;

        public PoiAdapter(Context context, List<PoiListResponseBean.Location> locations) {
            super();
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (null != locations) {
                this.locations = locations;
            } else {
                this.locations = new ArrayList<>();
            }
        }

        public void setHighlight(String highlight) {
            this.highlight = highlight;
        }

        public void replaceLocations(List<PoiListResponseBean.Location> locations) {
            if (null != locations) {
                // Copies the given rows into the adapter's list; null input is ignored and the
                // current rows are kept.
                this.locations.clear();
                this.locations.addAll(locations);
                notifyDataSetChanged();
            }
        }

        public void clearLocations() {
            this.locations.clear();
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return locations.size();
        }

        @Override
        public Object getItem(int position) {
            return locations.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PoiViewHolder holder;
            // A new view stores its holder as the view's tag, so recycled views reuse it without
            // more lookups.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.list_item_poi, null);
                holder = new PoiViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PoiViewHolder) convertView.getTag();
            }

            PoiListResponseBean.Location location = locations.get(position);
            highlightText(holder.titleView, location.getName());
            holder.contentView.setText(location.getAddress());
            holder.dividerView.setVisibility(position == (getCount() - 1) ? View.GONE : View.VISIBLE);
            return convertView;
        }

        /**
         * Example: name "West Lake Park" with highlight "Lake" gives pos 5 and colours characters
         * 5 to 8. An empty highlight gives pos 0 and a zero-length span, so the name shows
         * uncoloured. A null name or highlight returns without setting any text on the view.
         */
        private void highlightText(TextView textView, String name) {
            if (null == name || null == highlight) {
                return;
            }
            int pos = name.indexOf(highlight);
            SpannableString text = new SpannableString(name);
            if (pos != -1) {
                text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.poi_edit_text_cursor)),
                        pos, pos + highlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(text);
        }
    }
}
