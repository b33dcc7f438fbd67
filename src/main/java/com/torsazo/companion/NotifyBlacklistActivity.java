/*
 * Lists the launchable apps sorted by display label, keeping mPackages and the adapter's label
 * list in step so that a row's position indexes its package. Check marks are set from the stored
 * blacklist once, at creation, and each tap writes the change straight to NotificationDataSetting.
 */
package com.torsazo.companion;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import speech.sdk.BaseActivity;

/**
 * The apps whose notifications stay on the phone: every launchable app, checked when it is on the
 * blacklist; a tap puts it on or takes it off.
 */
public class NotifyBlacklistActivity extends BaseActivity {
    /**
     * One package per row, in the same order as the labels; positions from the ListView index into
     * it.
     */
    private final List<String> mPackages = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_blacklist);
        setTitle(R.string.notification_blacklist);
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        List<String> labels = new ArrayList<String>();
        for (ResolveInfo app : apps) {
            String pkg = app.activityInfo.packageName;
            // This app is left out, and an app with several launcher entries appears once, under
            // the label of its first entry in sorted order.
            if (!pkg.equals(getPackageName()) && !mPackages.contains(pkg)) {
                mPackages.add(pkg);
                labels.add(app.loadLabel(pm).toString());
            }
        }
        final ListView list = (ListView) findViewById(R.id.blacklist_apps);
        list.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, labels));
        List<String> blacklist = NotificationDataSetting.getBlacklistPackageName(this);
        // The checks are set after the adapter, so each index has its row.
        for (int i = 0; i < mPackages.size(); i++) {
            list.setItemChecked(i, blacklist.contains(mPackages.get(i)));
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's checked state after the tap decides the write, so the stored blacklist
                // follows what the user sees.
                if (list.isItemChecked(position)) {
                    NotificationDataSetting.addAppToBlackList(NotifyBlacklistActivity.this,
                            mPackages.get(position));
                } else {
                    NotificationDataSetting.removeAppFromBlackList(NotifyBlacklistActivity.this,
                            mPackages.get(position));
                }
            }
        });
    }
}
