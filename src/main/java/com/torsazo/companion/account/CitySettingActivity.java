/*
 * Lets the user pick a city and returns it to the calling activity under the extra
 * "extra_poi_address". The city list is loaded from a cached JSON string in CompanionSetting. When
 * that string is empty, it is fetched from the network instead, and the fetched "city_list" array
 * is then cached. setupCityList turns the flat list of names into CityInfo rows, treating "#" and
 * single uppercase letters as section headers, and records each header's row index so the side
 * indicator list can jump to it. Typing scrolls to the first row whose name contains the text, and
 * tapping the current-city line or a city row finishes with that name.
 */
package com.torsazo.companion.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.speech.location.SpeechLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import speech.sdk.AcceptLanguageJsonRequest;
import speech.sdk.BaseActivity;
import speech.sdk.JsonParser;
import speech.sdk.LocationManager;

public class CitySettingActivity extends BaseActivity {
    private EditText cityEdit;
    private RecyclerView recyclerView;
    private CityAdapter adapter;
    /**
     * Rows shown by the recycler view, in the order received; CityAdapter keeps a reference to
     * this same list rather than a copy.
     */
    private List<CityInfo> cities = new ArrayList<>();
    private ListView indicatorList;
    /**
     * One map per header row: "name" is the indicator label and "pos" is that header's index in
     * cities.
     */
    private List<Map<String, Object>> indicators = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the keyboard stays hidden when the screen opens, even
        // though an edit box is present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_setting);
        initViews();
    }

    private void initViews() {
        setTitle(R.string.magic_address_city_title);
        cityEdit = (EditText) findViewById(R.id.city_edit);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        indicatorList = (ListView) findViewById(R.id.indicator_list);
        cityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke; clearing the box gives an empty string, which every
                // name contains, so the list goes back to row 0.
                scrollToCity(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        final TextView currentCityView = (TextView) findViewById(R.id.current_city);
        SpeechLocation location = LocationManager.getInstance().getLocation();
        final String currentCityLabel = getString(R.string.magic_address_city_current);
        // Falls back to the default city string when no location is known or its city is empty.
        if (null != location && !TextUtils.isEmpty(location.getCity())) {
            currentCityView.setText(currentCityLabel + location.getCity());
        } else {
            currentCityView.setText(currentCityLabel + getString(R.string.poi_city_default));
        }
        currentCityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recovers the bare city by removing the label from the shown text, e.g. label
                // "Current: " and text "Current: Hangzhou" give "Hangzhou"; this works for both
                // the located city and the default city string.
                String cityName = currentCityView.getText().toString().replace(currentCityLabel,"");
                Intent data = new Intent(); 
                data.putExtra("extra_poi_address", cityName);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        loadCityList();
    }

    private void loadCityList() {
        String jsonCities = CompanionSetting.getCityList();
        if (!TextUtils.isEmpty(jsonCities)) {
            setupCityList(JsonParser.parseList(jsonCities, String.class));
        } else {
            AcceptLanguageJsonRequest request = new AcceptLanguageJsonRequest(Request.Method.GET, "http://api.example/api/config/mobile/extra/city_by_pinyin",
                    null, new Response.Listener() {
                @Override
                public void onResponse(Object body) {
                    // The raw Volley listener passes an Object, which is cast to the String that
                    // parseCityList expects.
                    parseCityList((String) body);
                }

                public void parseCityList(String body) {
                    JSONObject jsonObj = JSON.parseObject(body);
                    JSONArray citiesArray = jsonObj.getJSONArray("city_list");
                    setupCityList(JsonParser.parseList(citiesArray.toString(), String.class));
                    CompanionSetting.setCityList(citiesArray.toString());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure nothing is cached and the list stays empty, so the next visit
                    // tries the network again.
                    Toast.makeText(getBaseContext(), R.string.magic_network_error, Toast.LENGTH_SHORT).show();
                }
            });
            CompanionApplication.getInstance().appRequestQueue.add(request);
        }
    }

    /**
     * Appends to cities and indicators rather than replacing them. Example:
     * ["A","Anshan","Anyang","B","Beijing"] gives rows 0 to 4 with types 0,1,1,0,1 and indicators
     * {A,0} and {B,3}. A null or empty list leaves both lists empty and sets no adapter or layout
     * manager.
     */
    private void setupCityList(List<String> cityList) {
        if (null != cityList && !cityList.isEmpty()) {
            for (int i=0; i<cityList.size(); ++i) {
                String cityName = cityList.get(i);
                if (cityName.equals("#") || isCategory(cityName)) {
                    cities.add(new CityInfo(cityName, 0));
                    Map<String, Object> map = new HashMap<>();
                    map.put("name", cityName);
                    // The header was just appended, so its index is the new size minus one.
                    map.put("pos", cities.size()-1);
                    indicators.add(map);
                } else {
                    cities.add(new CityInfo(cityName, 1));
                }

            }
            adapter = new CityAdapter(getBaseContext(), cities);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
            adapter.setListener(new CityClickListener() {
                @Override
                public void onCityClick(CityInfo city) {
                    // Header rows share the same click listener, but only city rows end the
                    // screen.
                    if (CityInfo.TYPE_CITY == city.type) {
                        Intent data = new Intent();
                        data.putExtra("extra_poi_address", city.name);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            });

            SimpleAdapter simpleAdapter = new SimpleAdapter(this,
                    indicators,
                    R.layout.list_item_city_indicator,
                    new String[] {"name"},
                    new int[] {R.id.indicator_name});
            indicatorList.setAdapter(simpleAdapter);
            indicatorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The stored "pos" is the header's row index; offset 0 puts that header at the
                    // top of the list.
                    int pos = (Integer) (indicators.get(position).get("pos"));
                    ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
                }
            });
        }
    }

    /**
     * matches needs the whole string to fit, so only one uppercase ASCII letter counts; "AB", "a"
     * and "" are all false.
     */
    private static boolean isCategory(String name) {
        if (null == name) {
            return false;
        }
        return name.matches("[A-Z]");
    }

    /**
     * Stops at the first row, header or city, whose name contains the text; the match is
     * case-sensitive. With no match the scroll position is kept, and before the list loads cities
     * is empty, so nothing happens.
     */
    private void scrollToCity(String name) {
        for (int i=0; i<cities.size(); ++i) {
            if (cities.get(i).name.contains(name)) {
                ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                break;
            }
        }
    }

    interface CityClickListener {
        public void onCityClick(CityInfo city);
    }

    /**
     * type holds TYPE_CATEGORY or TYPE_CITY and is also returned directly as the adapter's view
     * type.
     */
    public static class CityInfo implements Serializable {
        public static final int TYPE_CATEGORY = 0;
        public static final int TYPE_CITY = 1;

        public String name;
        public int type;

        public CityInfo(String name, int type) {
            super();
            this.name = name;
            this.type = type;
        }
    }

    static class CityViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView nameView;
        View dividerView;
        public CityViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            nameView = (TextView) itemView.findViewById(R.id.name);
            dividerView = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * One OnClickListener serves every row; the tapped row is found through the CityInfo stored as
     * the view's tag.
     */
    class CityAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private List<CityInfo> cities;
        private Context context;
        private LayoutInflater inflater;
        private CityClickListener listener = null;

        public CityAdapter(Context context, List<CityInfo> cities) {
            super();
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (null != cities) {
                this.cities = cities;
            } else {
                this.cities = new ArrayList<>();
            }
        }

        public void setListener(CityClickListener listener) {
            this.listener = listener;
        }

        public CityViewHolder createCityViewHolder(ViewGroup parent, int viewType) {
            // View type 0, TYPE_CATEGORY, gets the header layout; any other value gets the city
            // layout.
            int resId = viewType==0 ? R.layout.list_item_city_catetory : R.layout.list_item_city;
            View view = inflater.inflate(resId, parent, false);
            // The listener is attached once per created view; the tag is reset on each bind, so
            // recycled views report their current row.
            view.setOnClickListener(this);
            return new CityViewHolder(view);
        }

        public void bindCityViewHolder(CityViewHolder holder, int position) {
            CityInfo city = cities.get(position);
            holder.rootView.setTag(city);
            holder.nameView.setText(city.name);
            // Only the last row hides its divider, e.g. position 4 when there are 5 rows.
            holder.dividerView.setVisibility(position==(getItemCount()-1) ? View.GONE : View.VISIBLE);
        }

        @Override
        public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCityViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCityViewHolder((CityViewHolder)holder, position);
        }

        @Override
        public int getItemCount() {
            return cities.size();
        }

        @Override
        public int getItemViewType(int position) {
            return cities.get(position).type;
        }

        @Override
        public void onClick(View v) {
            if (null != listener) {
                // The tag holds the CityInfo bound to this view at tap time; with no listener set,
                // taps do nothing.
                CityInfo city = (CityInfo) v.getTag();
                listener.onCityClick(city);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
