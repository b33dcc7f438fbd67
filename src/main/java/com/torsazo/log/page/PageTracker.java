/*
 * Keeps one PageSession per page name and forwards create, show, hide and destroy calls to it.
 * Each page's visible time is reported once, when the page is destroyed. Calls for a page that was
 * never created, or was already destroyed, only log.
 */
package com.torsazo.log.page;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.log.Analytics;
import com.torsazo.log.CommonTrack;

import java.util.HashMap;
import java.util.Map;

import speech.sdk.Logger;

public class PageTracker {
    static final String TAG = "PageTracker";

    @NonNull private final CommonTrack.BuilderFactory builderFactory;
    /**
     * Keyed by page name, so each name has at most one open session.
     */
    private final Map<String, PageSession> sessionMap = new HashMap<>();

    public PageTracker(@NonNull CommonTrack.BuilderFactory factory) {
        this.builderFactory = factory;
    }

    public PageTracker(@NonNull Analytics analytics, @NonNull String category, @NonNull String product) {
        // Builds the builder factory from the analytics, category and product; pages created
        // without a category pass a null category to the report.
        this(CommonTrack.BuilderFactory.with(analytics, category, product));
    }

    public void onCreate(String page) {
        onCreate(page, null);
    }

    public void onCreate(String page, @Nullable String category) {
        PageSession session = new PageSession(page, category);
        // Creating a page under a name already present replaces the old session without reporting
        // it.
        sessionMap.put(page, session);
        Logger.info(TAG, "Page %s onCreate", page);
    }

    public void onDestroy(String page) {
        PageSession session = sessionMap.get(page);
        if (session != null) {
            // Removed before reporting, so a second onDestroy for the same page sends nothing.
            sessionMap.remove(page);
            session.destroyAndReport(builderFactory);
        }
        Logger.info(TAG, "Page %s onDestroy", page);
    }

    public void onShow(String page) {
        PageSession session = sessionMap.get(page);
        if (session != null) {
            session.show();
        }
        Logger.info(TAG, "Page %s onShow", page);
    }

    public void onHide(String page) {
        PageSession session = sessionMap.get(page);
        if (session != null) {
            session.hide();
        }
        Logger.info(TAG, "Page %s onHide", page);
    }

    public void setCategory(String page, String category) {
        if (sessionMap.containsKey(page)) {
            PageSession session = sessionMap.get(page);
            session.setCategory(category);
            Logger.info(TAG, "Page %s setCategory %s ", page, category);
        } else {
            Logger.error(TAG, "Page %s not create, can't set category %s", page, category);
        }
    }
}
