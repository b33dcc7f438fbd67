/*
 * Searches a list of city names by substring and returns the tapped one as the result. The list
 * comes from the JSON cached in CompanionSetting or, when that is empty, from a GET request whose
 * city_list array is then cached. Each edit of the search box reruns the search over the loaded
 * cities. A finished load also reruns it with the current text, so typing before the load
 * completes still gives results.
 */
package com.torsazo.companion.weather;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.setting.CompanionSetting;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.AcceptLanguageJsonRequest;
import speech.sdk.BaseActivity;
import speech.sdk.JsonParser;

/**
 * Finds a city for the weather list: the typed text is matched against the city list (the one the
 * address screens use, cached in CompanionSetting); a tap returns the city in the extra "data".
 */
public class SearchLocationActivity extends BaseActivity {
    /**
     * All loaded city names with index headers removed; the adapter holds only the current
     * matches.
     */
    private final List<String> cities = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private EditText searchEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);
        setTitle(R.string.city_add_pos);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        ListView list = (ListView) findViewById(R.id.search_list);
        // Starts with an empty list of its own, since the adapter's contents are cleared and
        // refilled on every search.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns the matched name as shown, not the typed text.
                setResult(RESULT_OK, new Intent().putExtra("data", adapter.getItem(position)));
                finish();
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so leading or trailing spaces don't stop a match.
                search(s.toString().trim());
            }
        });
        loadCities();
    }

    private void loadCities() {
        String jsonCities = CompanionSetting.getCityList();
        // A cached list skips the network request.
        if (!TextUtils.isEmpty(jsonCities)) {
            setCities(JsonParser.parseList(jsonCities, String.class));
            return;
        }
        AcceptLanguageJsonRequest request = new AcceptLanguageJsonRequest(Request.Method.GET,
                "http://api.example/api/config/mobile/extra/city_by_pinyin", null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String body) {
                        // Takes only the city_list array from the response body and stores its
                        // JSON text, so the next opening reads it from CompanionSetting.
                        String array = JSON.parseObject(body).getJSONArray("city_list").toString();
                        CompanionSetting.setCityList(array);
                        setCities(JsonParser.parseList(array, String.class));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The list is loaded only from onCreate, so after a failure every search
                        // shows nothing until the screen is opened again.
                        Toast.makeText(getBaseContext(), R.string.magic_network_error, Toast.LENGTH_SHORT).show();
                    }
                });
        CompanionApplication.getInstance().appRequestQueue.add(request);
    }

    /** Index headers ("#" or one capital letter) are no cities. */
    private void setCities(List<String> list) {
        cities.clear();
        for (String city : list) {
            // Drops entries that are exactly "#" or a single capital letter from A to Z; longer
            // names are kept.
            if (!city.equals("#") && !city.matches("[A-Z]")) {
                cities.add(city);
            }
        }
        search(searchEdit.getText().toString().trim());
    }

    private void search(String text) {
        adapter.clear();
        // Empty text shows an empty list rather than every city; the match is a case-sensitive
        // contains.
        if (!TextUtils.isEmpty(text)) {
            for (String city : cities) {
                if (city.contains(text)) {
                    adapter.add(city);
                }
            }
        }
    }
}
