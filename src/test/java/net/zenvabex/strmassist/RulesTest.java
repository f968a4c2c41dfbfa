/*
 * Unit tests of the filter's building blocks, each fed small hand-made inputs with worked results.
 * They cover DomainLists.classify and loadList, DNS question parsing and UDP reply building in
 * AssistCore, LogFiles rotation, and BlockStats counting.
 */
package net.zenvabex.strmassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    static HashSet<String> set(String... d) {
        return new HashSet<>(List.of(d));
    }

    @Test
    public void classifyOrderAndParentDomains() {
        DomainLists l = new DomainLists();
        l.protectSet = set("safe.example.com");
        l.blockCustomSet = set("example.com");
        l.allowSet = set("ok.example.net");
        l.blockPublicSet = set("example.net");
        l.blockPublicEnabled = true;
        // Protect beats the custom block even though example.com is a parent of this name.
        assertEquals(1, l.classify("safe.example.com"));
        // A parent domain matches at any depth: a.b.example.com hits example.com.
        assertEquals(2, l.classify("a.b.example.com"));
        assertEquals(3, l.classify("x.example.net"));
        // Allow beats the public list; badexample.com passes because matching is on whole labels,
        // not suffixes.
        assertEquals(1, l.classify("ok.example.net"));
        assertEquals(1, l.classify("example.org"));
        assertEquals(1, l.classify("badexample.com"));
        l.blockPublicEnabled = false;
        assertEquals(1, l.classify("x.example.net"));
    }

    @Test
    public void loadListKeepsOnlyDomainNamesAndPrefersTheSyncedCopy() throws Exception {
        // Before any synced copy exists, the loaded allow list is empty.
        assertTrue(DomainLists.loadList(ctx, "allow.txt").isEmpty());
        File dir = new File(ctx.getFilesDir(), "lists");
        dir.mkdirs();
        // The comment, localhost (no dot), .example.com (leading dot) and blank lines are dropped,
        // and the padded mixed-case line is trimmed and lowercased.
        Files.writeString(new File(dir, "allow.txt").toPath(), "# note\n Ads.Example.COM \nlocalhost\n.example.com\n\n");
        assertEquals(Set.of("ads.example.com"), DomainLists.loadList(ctx, "allow.txt"));
    }

    @Test
    public void dnsQuestionEndRejectsMalformedQueries() {
        // 12 header bytes with a question count of 1 in bytes 4-5, the name 1'a' 2'bc' 0, then
        // type 1 and class 1, so the question ends at 22.
        byte[] q = {0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a', 2, 'b', 'c', 0, 0, 1, 0, 1};
        assertEquals(22, AssistCore.parseDnsQuestionEnd(q));
        // Cutting the class short (21 bytes) or the header (11 bytes), a question count of 0, or a
        // compression pointer 0xC0 where the name starts each give -1.
        assertEquals(-1, AssistCore.parseDnsQuestionEnd(java.util.Arrays.copyOf(q, 21)));
        assertEquals(-1, AssistCore.parseDnsQuestionEnd(java.util.Arrays.copyOf(q, 11)));
        byte[] none = q.clone();
        none[5] = 0;
        assertEquals(-1, AssistCore.parseDnsQuestionEnd(none));
        byte[] pointer = q.clone();
        pointer[12] = (byte) 0xC0;
        assertEquals(-1, AssistCore.parseDnsQuestionEnd(pointer));
    }

    @Test
    public void udpReplyHasValidLengthsAndHeaderChecksum() {
        byte[] p = AssistCore.buildUdpPacket(new byte[]{10, 111, (byte) 222, 2}, new byte[]{10, 111, (byte) 222, 1}, 40000, new byte[40]);
        // 20 IP bytes plus 8 UDP bytes plus 40 payload bytes give 68; the UDP length at bytes
        // 24-25 is 8 + 40 = 48, and the destination port at bytes 22-23 is the client's 40000.
        assertEquals(68, p.length);
        assertEquals(68, ((p[2] & 0xFF) << 8) | (p[3] & 0xFF));
        assertEquals(48, ((p[24] & 0xFF) << 8) | (p[25] & 0xFF));
        assertEquals(40000, ((p[22] & 0xFF) << 8) | (p[23] & 0xFF));
        long sum = 0;
        // Summing the ten 16-bit header words and folding the carries gives 0xFFFF only when the
        // stored checksum is right.
        for (int i = 0; i < 20; i += 2) sum += ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        assertEquals(0xFFFF, sum);
    }

    @Test
    public void logsRotateToDotOneWhenFull() throws Exception {
        File log = new LogFiles(ctx).queriesLog;
        // With a 10-byte cap, the first line already fills the file, so the second append moves it
        // to .1 and starts a new file holding one line.
        LogFiles.appendLine(log, "a.example", "me.ci", 10);
        LogFiles.appendLine(log, "b.example", "me.ci", 10);
        assertTrue(Files.readString(new File(log.getPath() + ".1").toPath()).contains("\ta.example\tme.ci\n"));
        assertTrue(Files.readString(log.toPath()).endsWith("\tb.example\tme.ci\n"));
        assertEquals(1, Files.readAllLines(log.toPath()).size());
    }

    @Test
    public void blockStatsCountTodayAndFoldUidsIntoPackages() throws Exception {
        shadowOf(ctx.getPackageManager()).setNameForUid(10104, "tv.twitch.android.app");
        long now = System.currentTimeMillis();
        // Timestamp 1000 is old and its app is uid 10104, mapped above to the streaming package;
        // "bad" is skipped, leaving a total of 3, of which 2 are today.
        Files.writeString(new File(ctx.getFilesDir(), "blocked.log").toPath(), "1000\told.example\t10104\n" + now
                + "\tnew.example\ttv.twitch.android.app\n" + now + "\tx.example\tcom.other\nbad\n");
        JSONObject s = BlockStats.blockStats(ctx);
        assertEquals(3, s.getInt("total"));
        assertEquals(2, s.getInt("today"));
        JSONObject twitch = s.getJSONArray("apps").getJSONObject(3);
        assertEquals("tv.twitch.android.app", twitch.getString("pkg"));
        // The uid line folds into its package, giving 2 in total but 1 today.
        assertEquals(2, twitch.getInt("total"));
        assertEquals(1, twitch.getInt("today"));
        assertEquals(5, s.getJSONArray("apps").length());
        // The newest valid line, x.example, comes first in recent.
        assertEquals("x.example", s.getJSONArray("recent").getJSONObject(0).getString("domain"));
    }
}
