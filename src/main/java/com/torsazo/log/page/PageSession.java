/*
 * Tracks one page: the wall-clock time it was first shown and its total visible time summed over
 * show-hide pairs. It reports both through a view builder when destroyed.
 */
package com.torsazo.log.page;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.torsazo.log.CommonTrack;

import speech.sdk.Logger;

class PageSession {
    private final String name;
    private String category;
    /**
     * Stays 0 if the page is never shown.
     */
    private long pageEnterTime;
    private long visibleStart;
    private long duration;

    PageSession(String name, String category) {
        this.name = name;
        this.category = category;
        this.pageEnterTime = 0;
        this.visibleStart = 0;
        this.duration = 0;
    }

    String getName() {
        return name;
    }

    void setCategory(String category) {
        this.category = category;
    }

    String getCategory() {
        return category;
    }

    void show() {
        long now = SystemClock.elapsedRealtime();
        // Only the first show sets the enter time; later shows just start a new visible stretch.
        if (pageEnterTime == 0) {
            pageEnterTime = System.currentTimeMillis();
        }
        visibleStart = now;
    }

    void hide() {
        long now = SystemClock.elapsedRealtime();
        // Example: show at 10000 and hide at 13000 adds 3000; a second hide with no show between
        // finds visibleStart 0 and adds nothing.
        if (visibleStart > 0 && now > visibleStart) {
            duration += now - visibleStart;
        }
        visibleStart = 0;
    }

    void destroyAndReport(@NonNull CommonTrack.BuilderFactory builderFactory) {
        Logger.debug(PageTracker.TAG, "Send report for %s (%s) with time %d +%d",
                name, category, pageEnterTime, duration);
        // Only finished show-hide stretches are in duration; time since a show with no matching
        // hide is left out.
        builderFactory.view().page(name)
                .startTime(pageEnterTime)
                .duration(duration)
                .category(category)
                .track();
    }
}
