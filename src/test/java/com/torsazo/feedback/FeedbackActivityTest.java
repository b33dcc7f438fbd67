/*
 * Opens the feedback form from the category list with a wwid and a device type, and writes one log
 * file and one empty cache file into the app's log directory. It then checks what the LogServer
 * stub received. An empty description is refused first; a padded one is then sent, and the form
 * finishes after a thank-you toast.
 */
package com.torsazo.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.torsazo.companion.AppConfig;
import com.torsazo.feedback.ui.type.FeedSubListActivity;
import com.torsazo.harness.Host;
import com.torsazo.stubs.LogServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private final Host host = new Host();

    /**
     * Polls the stub's received uploads every 50 ms, up to 200 times (about 10 s), checking under
     * FILES' lock. It returns the first upload whose feedback.json contains description, or null
     * when none arrives.
     */
    private static Map<String, byte[]> report(String description) throws Exception {
        for (int i = 0; i < 200; i++) {
            synchronized (LogServer.FILES) {
                for (Map<String, byte[]> files : LogServer.FILES.values()) {
                    byte[] json = files.get("feedback.json");
                    if (json != null && new String(json, "UTF-8").contains(description)) {
                        return files;
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void sendsTheCategoryAndDescriptionWithTheLogsAndRefusesAnEmptyOne() throws Exception {
        LogServer.start();
        File logDir = new File(AppConfig.LOG_DIR);
        logDir.mkdirs();
        try (FileWriter log = new FileWriter(new File(logDir, "main_log_0.txt"))) {
            log.write("bluetooth connect failed\n");
        }
        // cache.txt sits beside the log file, and the assertions below expect it to be left out of
        // the upload.
        new File(logDir, "cache.txt").createNewFile();

        host.start(new Intent(host.app(), FeedSubListActivity.class)
                .putExtra("wwid", "wwid-42").putExtra("type", "Ticwatch"));
        host.click("Notifications");
        Activity form = host.top();
        assertTrue(form instanceof FeedbackActivity);
        host.click("feedback_send");
        assertEquals("Please describe the problem", host.newToast());
        // The send button stays enabled after the refusal, so the user can send again.
        assertTrue(host.find("feedback_send").isEnabled());

        // The spaces around the text are expected to be trimmed from the uploaded description.
        host.type("feedback_description", "  Messages arrive late  ");
        host.click("feedback_send");
        Map<String, byte[]> files = report("Messages arrive late");
        JSONObject json = new JSONObject(new String(files.get("feedback.json"), "UTF-8"));
        assertEquals("Notifications", json.getString("category"));
        assertEquals("Messages arrive late", json.getString("description"));
        assertEquals("wwid-42", json.getString("wwid"));
        assertEquals("Ticwatch", json.getString("type"));
        assertEquals("bluetooth connect failed\n", new String(files.get("main_log_0.txt"), "UTF-8"));
        assertFalse(files.containsKey("cache.txt"));
        // The upload finishes the form only after the stub answers, so the loop sleeps and
        // settles, up to 100 times 20 ms, until the form is finishing.
        for (int i = 0; i < 100 && !form.isFinishing(); i++) {
            Thread.sleep(20);
            host.settle();
        }
        assertEquals("Thank you, your feedback was sent", host.newToast());
        assertTrue(form.isFinishing());
    }
}
