/*
 * Lists the installed map apps by name. On a tap, it builds a route intent for the chosen package
 * from the extras of the launching intent and starts it. packages and the list rows share their
 * order, so a tapped position indexes straight into packages. The activity finishes after a tap
 * whether or not the route opened.
 */
package com.torsazo.watch.thirdmap;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torsazo.companion.R;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.BaseActivity;
import speech.sdk.ThirdPartyMapIntents;

/**
 * Lets the user pick one of the installed map apps for a route the watch asked for, then opens
 * the route in it. Extras (from OneBoxActionMessageReceiver): centerAddress, endAddress, lat, lng,
 * endLat, endLng, mode, startCity, endCity.
 */
public class ThirdPartyMapChooseActivity extends BaseActivity {
    private static final String TAG = "ThirdPartyMapChoose";
    /**
     * Filled in onCreate; its order matches the adapter's rows one to one.
     */
    private List<String> packages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.choose_map_title);
        packages = ThirdPartyMapIntents.getInstalledMapPackages(this);
        List<CharSequence> labels = new ArrayList<>();
        PackageManager pm = getPackageManager();
        for (String packageName : packages) {
            try {
                // When an app's info can't be looked up, its package name is shown instead. This
                // keeps one label per package, so positions still line up.
                labels.add(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)));
            } catch (PackageManager.NameNotFoundException e) {
                labels.add(packageName);
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openRoute(packages.get(position));
            }
        });
        setContentView(list);
    }

    private void openRoute(String packageName) {
        // The route data comes from the intent that started this activity. Each value is read as a
        // String extra, so a missing extra is passed on as null.
        Intent extras = getIntent();
        try {
            Intent intent = ThirdPartyMapIntents.buildRouteIntent(
                    extras.getStringExtra("lat"), extras.getStringExtra("lng"),
                    extras.getStringExtra("centerAddress"), extras.getStringExtra("endAddress"),
                    extras.getStringExtra("endLat"), extras.getStringExtra("endLng"),
                    packageName, extras.getStringExtra("mode"),
                    extras.getStringExtra("startCity"), extras.getStringExtra("endCity"));
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open the route in " + packageName, e);
        }
        // Runs after success or failure alike, so the chooser closes after a single pick.
        finish();
    }
}
