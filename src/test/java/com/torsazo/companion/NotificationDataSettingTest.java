/*
 * Checks the notification blacklist in two ways. The first merges the server's list, fetched
 * through a Volley queue from the stub config server, with the user's own additions and removals.
 * The second adds an app from the notification settings' list of installed apps. The pull helper
 * forces a fetch by clearing the stored update time, then waits until the update check reports
 * that no update is needed.
 */
package com.torsazo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.torsazo.harness.Host;
import com.torsazo.harness.StartHarness;
import com.torsazo.stubs.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NotificationDataSettingTest {
    private final Host host = new Host();

    /**
     * Removing black_list_update_time makes the update check true, so each call fetches even right
     * after the last one.
     */
    private void pull(RequestQueue queue) throws InterruptedException {
        host.app().getSharedPreferences("notification_center_config", 0).edit().remove("black_list_update_time").commit();
        assertTrue(NotificationDataSetting.needUpdateBlackListFromServer(host.app()));
        NotificationDataSetting.updateBlackListFromServer(host.app(), queue);
        // Volley works on its own threads, so real sleeps alternate with main-looper idling, for
        // up to 500 rounds.
        for (int i = 0; i < 500 && NotificationDataSetting.needUpdateBlackListFromServer(host.app()); i++) {
            Thread.sleep(10);
            host.idle(10);
        }
        assertFalse(NotificationDataSetting.needUpdateBlackListFromServer(host.app()));
    }

    private Set<String> blacklist() {
        // Copied into a set so the checks ignore order and duplicates.
        return new HashSet<>(NotificationDataSetting.getBlacklistPackageName(host.app()));
    }

    /** The server's list joins the user's; an app the user took off stays off on later pulls. */
    @Test
    public void serverBlacklistMergesWithTheUsersChoices() throws Exception {
        // The server list is static, so it is cleared before this test's entries are added.
        ConfigServer.start();
        ConfigServer.BLACKLIST.clear();
        ConfigServer.BLACKLIST.addAll(List.of("com.example.ads", "com.example.tracker"));
        RequestQueue queue = Volley.newRequestQueue(host.app());
        // A user-added package before any pull, which shows the server list is joined to it rather
        // than replacing it.
        NotificationDataSetting.addAppToBlackList(host.app(), "com.example.mine");

        pull(queue);
        assertEquals(Set.of("com.example.mine", "com.example.ads", "com.example.tracker"), blacklist());

        // Removed by the user and checked absent after the next pull even though the server still
        // lists it, while the newly served spam package joins.
        NotificationDataSetting.removeAppFromBlackList(host.app(), "com.example.tracker");
        ConfigServer.BLACKLIST.add("com.example.spam");
        pull(queue);
        assertEquals(Set.of("com.example.mine", "com.example.ads", "com.example.spam"), blacklist());
        // Stops the queue's threads.
        queue.stop();
    }

    /** The notification settings' "Apps kept on the phone" lists the installed apps; a tap puts one on the blacklist. */
    @Test
    public void anInstalledAppIsListedAndATapPutsItOnTheBlacklist() throws Exception {
        // Two installed packages give the list rows to show; only the tapped one ends up on the
        // blacklist.
        StartHarness.install(host, "com.example.chat");
        StartHarness.install(host, "com.example.mail");
        host.start(new android.content.Intent(host.app(), NotificationActivity.class));
        host.click("Apps kept on the phone");
        assertTrue(host.top() instanceof NotifyBlacklistActivity);
        host.click("com.example.chat");
        assertEquals(Set.of("com.example.chat"), blacklist());
    }
}
