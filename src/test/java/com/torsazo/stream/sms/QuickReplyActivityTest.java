/*
 * Drives QuickReplyActivity through Host to add, edit and delete quick reply presets, checking
 * toasts, what the screen shows and the rows in SmsProvider.QuickMessages. stored reads the
 * quickmessage_message column in the provider's default order. The last test calls the provider
 * directly: rows come back in insert order, and an update-order uri moves one row to the front.
 */
package com.torsazo.stream.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.torsazo.companion.AboutActivity;
import com.torsazo.harness.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.SmsProvider;

@RunWith(RobolectricTestRunner.class)
public class QuickReplyActivityTest {
    private final Host host = new Host();

    /**
     * Adds through the options menu item; the first add in the test goes through add_qm_btn, shown
     * while the list is empty.
     */
    private void add(String text) {
        host.menu("add_menu_item");
        host.type("QuickReplyEditText", text);
        host.click("Add");
    }

    private List<String> stored() {
        List<String> out = new ArrayList<>();
        // Try-with-resources closes the cursor; the null sort order leaves the order to the
        // provider.
        try (Cursor c = host.app().getContentResolver().query(
                SmsProvider.QuickMessages.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                out.add(c.getString(c.getColumnIndexOrThrow("quickmessage_message")));
            }
        }
        return out;
    }

    @Test
    public void addsEditsAndDeletesPresets() {
        host.start(new Intent(host.app(), QuickReplyActivity.class));
        // An empty list shows this text instead of rows.
        assertTrue(host.screenTexts().contains("No quick replies yet"));

        host.click("add_qm_btn");
        host.type("QuickReplyEditText", "On my way");
        host.click("Add");
        assertEquals("Quick reply added", host.newToast());
        add("Call you later");
        assertEquals(List.of("On my way", "Call you later"), stored());
        assertTrue(host.screenTexts().contains("Call you later"));

        // Clicking a row opens it for editing; Save changes its text in place, so the stored list
        // later holds the new text alone after the delete.
        host.click("Call you later");
        host.type("QuickReplyEditText", "Call you tonight");
        host.click("Save");
        assertEquals("Quick reply saved", host.newToast());

        // A long click offers Delete.
        host.longClick("On my way");
        host.click("Delete");
        assertEquals("Quick reply deleted", host.newToast());
        assertEquals(List.of("Call you tonight"), stored());
        assertFalse(host.screenTexts().contains("On my way"));
    }

    /** Coming back to the screen shows the list again and lets the last showing's cursor go. */
    @Test
    public void comingBackClosesTheLastCursor() {
        host.start(new Intent(host.app(), QuickReplyActivity.class));
        // The list adapter's cursor from the first showing; after leaving for another screen and
        // coming back it must be closed.
        Cursor first = ((CursorAdapter) ((ListView) host.find("list")).getAdapter()).getCursor();
        host.start(new Intent(host.app(), AboutActivity.class));
        host.back();
        assertEquals(QuickReplyActivity.class, host.top().getClass());
        assertTrue(first.isClosed());
    }

    @Test
    public void blankPresetIsRefusedSilently() {
        host.start(new Intent(host.app(), QuickReplyActivity.class));
        host.click("add_qm_btn");
        // Only spaces count as blank: no toast, no row, and the empty-list text is still shown.
        host.type("QuickReplyEditText", "   ");
        host.click("Add");
        assertNull(host.newToast());
        assertTrue(stored().isEmpty());
        assertTrue(host.screenTexts().contains("No quick replies yet"));
    }

    @Test
    public void providerOrdersNewRowsLastAndMovesOneToFront() {
        // Inserted straight through the content resolver, so on a fresh provider a, b and c take
        // ids 1, 2 and 3.
        for (String text : new String[] {"a", "b", "c"}) {
            ContentValues v = new ContentValues();
            v.put("quickmessage_message", text);
            host.app().getContentResolver().insert(SmsProvider.QuickMessages.CONTENT_URI, v);
        }
        // Row 3 is c; moving it to the front updates one row and turns a, b, c into c, a, b.
        Uri third = SmsProvider.QuickMessages.buildUpdateOrderUri("3");
        assertEquals(1, host.app().getContentResolver().update(third, null, null, null));
        assertEquals(List.of("c", "a", "b"), stored());
        // An id with no row updates nothing and returns 0.
        assertEquals(0, host.app().getContentResolver().update(
                SmsProvider.QuickMessages.buildUpdateOrderUri("9"), null, null, null));
    }
}
