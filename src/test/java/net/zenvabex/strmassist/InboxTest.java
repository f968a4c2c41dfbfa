/*
 * Tests of the report inbox built from the query logs: report() collects recent streaming-app
 * domains into inbox.json, inbox() and queries() label apps, and sending posts the unsent items to
 * UpdateServer. Failed sends keep the items, and auto-send schedules a delayed send. Every test
 * works on files in the app's files directory, queries.log with its rotated queries.log.1, and
 * inbox.json, so tests that write them need no running service.
 */
package net.zenvabex.strmassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InboxTest extends StandIns {

    /**
     * Each call builds a new activity, so bridges share nothing but the files and preferences.
     */
    JsBridge bridge() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().bridge;
    }

    void write(String name, String text) throws Exception {
        Files.writeString(new File(app.getFilesDir(), name).toPath(), text);
    }

    NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void reportCollectsTheLastMinuteOfStreamingAppQueries() throws Exception {
        long now = System.currentTimeMillis();
        // Both log files are read: c.example, 20 s old in the rotated file, counts.
        write("queries.log.1", (now - 20_000) + "\tc.example\tme.ci\n");
        // old.example is 70 s old and outside the minute, b.example comes from the browser, which
        // is not a streaming app, the garbage line is skipped, and the two a.example lines merge,
        // leaving 2 domains.
        write("queries.log", (now - 70_000) + "\told.example\tme.ci\n" + (now - 5_000) + "\tb.example\tcom.example.browser\n"
                + "garbage line\n" + (now - 1_000) + "\ta.example\ttv.twitch.android.app\n" + (now - 900) + "\ta.example\ttv.twitch.android.app\n");
        assertEquals(2, bridge().report());
        JSONObject item = new JSONArray(bridge().inbox()).getJSONObject(0);
        assertEquals("[\"me.ci c.example\",\"tv.twitch.android.app a.example\"]", item.getJSONArray("domains").toString());
        assertFalse(item.getBoolean("sent"));
        // The notification title counts inbox items, here one, not the two domains inside it.
        assertEquals("새 광고 주소 1건", shadowOf(notifications()).getNotification(1).extras.getString("android.title"));
    }

    @Test
    public void inboxLabelsItemsAndClearSentKeepsTheUnsent() throws Exception {
        // App "10104" is a uid string, and the expected label is the one its streaming package
        // gets.
        write("inbox.json", "{\"items\":[{\"id\":\"a\",\"app\":\"me.ci\",\"sent\":true},{\"id\":\"b\",\"app\":\"10104\"}]}");
        JsBridge bridge = bridge();
        JSONArray items = new JSONArray(bridge.inbox());
        assertEquals("씨미", items.getJSONObject(0).getString("label"));
        assertEquals("트위치", items.getJSONObject(1).getString("label"));
        // Only items flagged sent are dropped, so b stays.
        bridge.clearInboxSent();
        items = new JSONArray(bridge.inbox());
        assertEquals(1, items.length());
        assertEquals("b", items.getJSONObject(0).getString("id"));
    }

    @Test
    public void queriesGivesTheNewestLinesNewestFirst() throws Exception {
        // Lines whose first field is not a number ("x") or that are too short ("short") are
        // skipped, leaving timestamps 1 to 4 across both files.
        write("queries.log.1", "1\tone.example\tme.ci\n2\ttwo.example\t?\n");
        write("queries.log", "3\tthree.example\tcom.example.browser\nx\tbad.example\tme.ci\nshort\n4\tfour.example\t10104\n");
        JSONArray q = new JSONArray(bridge().queries(3));
        assertEquals(3, q.length());
        assertEquals("four.example", q.getJSONObject(0).getString("domain"));
        assertEquals("트위치", q.getJSONObject(0).getString("label"));
        assertEquals("Browser", q.getJSONObject(1).getString("label"));
        assertEquals("확인 불가", q.getJSONObject(2).getString("label"));
        assertEquals(2, q.getJSONObject(2).getLong("ts"));
        assertEquals(4, new JSONArray(bridge().queries(50)).length());
    }

    @Test
    public void sendPostsTheUnsentItemsAndMarksThemSent() throws Exception {
        // One unsent item, a; b is already sent and must not be posted.
        write("inbox.json", "{\"items\":[{\"id\":\"a\",\"domains\":[\"me.ci x.example\"]},{\"id\":\"b\",\"sent\":true}]}");
        AssistCore.showInboxNotification(app);
        // "send" runs as the page runs it, through async, and the result comes back through
        // window.__avlnDone.
        assertEquals("1건을 보냈어요. 고마워요!", async(bridge(), "send"));
        JSONArray sent = server.reports.get(0).getJSONArray("items");
        assertEquals(1, sent.length());
        assertEquals("a", sent.getJSONObject(0).getString("id"));
        // The posted copy carries no "sent" field; afterwards the local item counts as sent, the
        // notification is gone, and a second report finds nothing to send.
        assertFalse(sent.getJSONObject(0).has("sent"));
        assertEquals(0, AssistCore.countUnsent(app));
        assertNull(shadowOf(notifications()).getNotification(1));
        assertEquals("보낼 항목이 없어요", AssistCore.reportInbox(app));
    }

    @Test
    public void failedSendsKeepTheItemsUnsent() throws Exception {
        write("inbox.json", "{\"items\":[{\"id\":\"a\"}]}");
        // A server URL with a missing path yields the not-ready message; closing the server then
        // yields the connect-failure message, and the item stays unsent both times.
        DnsVpnService.prefs(app).edit().putString("server_url", server.url() + "missing/").apply();
        assertEquals("서버가 아직 준비 중이에요. 항목은 그대로 보관할게요", AssistCore.reportInbox(app));
        server.close();
        DnsVpnService.prefs(app).edit().putString("server_url", server.url()).apply();
        assertEquals("연결하지 못했어요. 잠시 뒤 다시 시도해 주세요", AssistCore.reportInbox(app));
        assertEquals(1, AssistCore.countUnsent(app));
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void autoSendSendsAReportThirtySecondsLater() throws Exception {
        JsBridge bridge = bridge();
        bridge.setAutoSend(true);
        write("queries.log", System.currentTimeMillis() + "\tads.example.com\ttv.twitch.android.app\n");
        // With auto-send on, report() schedules a send about 30 s later; the check allows up to 1
        // s already spent, and get waits up to 40 s, so this test blocks for real.
        bridge.report();
        long delay = AutoSendScheduler.pendingSend.getDelay(TimeUnit.MILLISECONDS);
        assertTrue(delay > 29_000 && delay <= 30_000);
        AutoSendScheduler.pendingSend.get(40, TimeUnit.SECONDS);
        assertEquals(1, server.reports.size());
        assertEquals(0, AssistCore.countUnsent(app));
    }
}
