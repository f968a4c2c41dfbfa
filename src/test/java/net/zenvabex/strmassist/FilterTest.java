/*
 * End-to-end filter tests: the app is started through the bridge, the service is run by Phone, and
 * DNS queries go through the VpnDevice tunnel. The lists come from the copy served by UpdateServer
 * and the answers from UpstreamDns, both set up by StandIns. The tests check answers, log files,
 * stats, and how settings and list updates change a running service.
 */
package net.zenvabex.strmassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import net.zenvabex.strmassist.stubs.Phone;
import net.zenvabex.strmassist.stubs.VpnDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class FilterTest extends StandIns {

    /**
     * checkForUpdates runs first so the synced lists are on disk before the service loads them; a
     * null prepare result lets start go straight to startService; deliver then hands that intent
     * to the service.
     */
    JsBridge startProtection() {
        AssistCore.checkForUpdates(app);
        ShadowVpnService.setPrepareResult(null); // consent given before
        JsBridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().bridge;
        bridge.start();
        deliver();
        assertTrue(DnsVpnService.running);
        return bridge;
    }

    @Test
    public void blocksListedDomainsAndForwardsTheRest() throws Exception {
        JsBridge bridge = startProtection();
        assertEquals("REFUSED", VpnDevice.query("tv.twitch.android.app", "ads.example.com"));
        assertEquals("REFUSED", VpnDevice.query("tv.twitch.android.app", "chat.example.net"));
        // protect wins over the public list
        assertEquals("NOERROR 203.0.113.10", VpnDevice.query("tv.twitch.android.app", "video.example.net"));
        assertEquals("NOERROR 93.184.215.14", VpnDevice.query("me.ci", "www.example.com"));
        assertEquals("NXDOMAIN", VpnDevice.query("me.ci", "nowhere.example.com"));
        // The browser package is outside the streaming scope, so its query never enters the
        // tunnel.
        assertTrue(VpnDevice.query("com.example.browser", "ads.example.com").startsWith("outside"));

        List<String> queries = Files.readAllLines(new File(app.getFilesDir(), "queries.log").toPath());
        // Five queries entered the tunnel and were logged; the browser's sixth did not.
        assertEquals(5, queries.size());
        assertTrue(queries.get(0).endsWith("\tads.example.com\ttv.twitch.android.app"));
        List<String> blocked = Files.readAllLines(new File(app.getFilesDir(), "blocked.log").toPath());
        assertEquals(2, blocked.size());
        assertTrue(blocked.get(1).endsWith("\tchat.example.net\ttv.twitch.android.app"));

        JSONObject state = new JSONObject(bridge.state());
        assertTrue(state.getBoolean("running"));
        assertEquals(2, state.getJSONObject("stats").getInt("today"));
        assertEquals(2, state.getJSONObject("stats").getJSONArray("apps").getJSONObject(3).getInt("total"));

        bridge.stop();
        deliver();
        assertFalse(DnsVpnService.running);
        assertEquals(null, Phone.service);
        assertEquals(null, VpnDevice.current);
    }

    @Test
    public void switchesAndListUpdatesReachTheRunningService() throws Exception {
        JsBridge bridge = startProtection();
        // With the public list off, chat.example.net, refused earlier, is now forwarded, so it was
        // blocked only by the public list.
        bridge.setPublic(false);
        deliver();
        assertEquals("NOERROR 203.0.113.20", VpnDevice.query("tv.twitch.android.app", "chat.example.net"));

        // Scope "all" sends RESTART, which builds a new tunnel for every app except this one, so
        // the browser is filtered too.
        bridge.setScope("all");
        deliver();
        assertEquals("REFUSED", VpnDevice.query("com.example.browser", "ads.example.com"));

        Files.writeString(lists.resolve("block-custom.txt"), "example.com\n", StandardOpenOption.APPEND);
        Files.writeString(lists.resolve("version"), "4");
        assertTrue(new JSONObject(AssistCore.checkForUpdates(app)).getBoolean("updated"));
        deliver();
        assertEquals("REFUSED", VpnDevice.query("me.ci", "www.example.com"));

        bridge.reloadLists();
        Intent reload = shadowOf(app).getNextStartedService();
        assertEquals("net.zenvabex.strmassist.RELOAD", reload.getAction());
    }
}
