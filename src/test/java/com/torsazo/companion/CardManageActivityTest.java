/*
 * Puts three quick-card items from the watch side, opens the card manager and checks its list
 * order. It then hides one card, shows another and drags it, each time waiting for the card's data
 * item on the phone to carry the new status and order. Status 0 lists a card among the shown cards
 * and 1 among the hidden ones, and order sets its place within that group.
 */
package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import speech.sdk.DataMap;
import speech.sdk.DragItemCallback;

/**
 * Quick cards: the watch's cards are listed shown then hidden; hiding one and dragging one are
 * put as the cards' data items for the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class CardManageActivityTest extends WatchTestBase {

    /**
     * Builds one card's DataMap and puts it from the watch at /quick_card/ plus cls, so the class
     * name is both the path suffix and the key the phone items are later read by.
     */
    private void card(String cls, String name, int order, int status) throws Exception {
        DataMap map = new DataMap();
        map.putString("package", "com.torsazo.watch.cards");
        map.putString("class", cls);
        map.putString("name", name);
        map.putInt("order", order);
        map.putInt("status", status);
        watchPuts("/quick_card/" + cls, map);
    }

    @Test
    public void watchCardsAreListedAndHideAndReorderReachTheWatch() throws Exception {
        // Weather and Steps are shown at orders 0 and 1; Stocks is hidden, so its order 0 is
        // counted in the hidden group and does not clash with Weather's.
        card("_Weather", "Weather", 0, 0);
        card("_Steps", "Steps", 1, 0);
        card("_Stocks", "Stocks", 0, 1);
        idleUntil(() -> itemsOnPhone("/quick_card/") == 3); // the screen reads them once, at its start
        CardManageActivity activity = (CardManageActivity) host.start(new Intent(app, CardManageActivity.class));
        idleUntil(() -> host.screenTexts().contains("Stocks"));
        // Compares only the slice from the "Shown cards" header through Stocks, so other texts on
        // the screen do not affect the check.
        assertEquals(java.util.Arrays.asList("Shown cards", "Weather", "Steps", "Hidden cards", "Stocks"),
                host.screenTexts().subList(host.screenTexts().indexOf("Shown cards"),
                        host.screenTexts().indexOf("Stocks") + 1));

        // hide Steps: its row's button, then the dialog's "Hide"
        ((View) host.find("Steps").getParent()).findViewById(R.id.action).performClick();
        host.idle(100);
        // After "Hide", Steps is expected to keep order 1 with status 1.
        host.click("Hide");
        host.idle(100);
        idleUntil(() -> phoneItem("/quick_card/_Steps") != null
                && phoneItem("/quick_card/_Steps").getInt("status") == 1
                && phoneItem("/quick_card/_Steps").getInt("order") == 1);

        // show Stocks again (it goes last of the shown cards), then drag it above Weather
        ((View) host.find("Stocks").getParent()).findViewById(R.id.action).performClick();
        host.idle(100);
        // Showing Stocks again sets its status back to 0.
        idleUntil(() -> phoneItem("/quick_card/_Stocks") != null
                && phoneItem("/quick_card/_Stocks").getInt("status") == 0);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Calls the drag callback's onMove directly with the holders at positions 2 and 1. With
        // the header at 0, Weather at 1 and Stocks at 2 (Steps is now hidden), this moves Stocks
        // above Weather.
        new DragItemCallback((speech.sdk.DragAdapter) list.getAdapter()).onMove(list,
                list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(1));
        // The move renumbers both cards: Stocks to order 0 and Weather to order 1.
        idleUntil(() -> phoneItem("/quick_card/_Weather") != null
                && phoneItem("/quick_card/_Weather").getInt("order") == 1
                && phoneItem("/quick_card/_Stocks").getInt("order") == 0);
        // The list on screen follows the new order, with Stocks now above Weather.
        idleUntil(() -> host.screenTexts().indexOf("Stocks") < host.screenTexts().indexOf("Weather"));
    }
}
