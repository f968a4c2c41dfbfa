/*
 * Tests the update check against the local server and list folder provided by StandIns. A
 * successful check reports list version 3 and the newer app's version and URL, stores each list
 * file byte for byte and records the version. A list whose hash does not match must leave the
 * earlier lists and version untouched. With the server closed, the check fails with a message but
 * still records when it ran.
 */
package net.zenvabex.strmassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends StandIns {

    /**
     * Reads the app's stored copy of a list from the lists folder under its files directory, for
     * comparison with the served file.
     */
    String stored(String name) throws Exception {
        return Files.readString(new File(app.getFilesDir(), "lists/" + name).toPath());
    }

    @Test
    public void checkUpdateStoresVerifiedListsAndFindsANewerApp() throws Exception {
        JsBridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().bridge;
        JSONObject r = new JSONObject(async(bridge, "checkUpdate"));
        assertTrue(r.getBoolean("ok"));
        assertTrue(r.getBoolean("updated"));
        assertEquals(3, r.getInt("version"));
        assertEquals("1.1", r.getString("appLatest"));
        assertEquals("https://updates.example/strm-assist/app-1.1.apk", r.getString("appUrl"));
        // Every list named in DomainLists.LIST_FILES must be stored with exactly the contents of
        // the source folder.
        for (String name : DomainLists.LIST_FILES) assertEquals(Files.readString(lists.resolve(name)), stored(name));
        assertEquals(3, DnsVpnService.prefs(app).getInt("list_version", 0));
        assertTrue(DomainLists.loadList(app, "block-custom.txt").contains("ads.example.com"));
        // A second check at the same version 3 reports updated false.
        assertFalse(new JSONObject(AssistCore.checkForUpdates(app)).getBoolean("updated"));
    }

    @Test
    public void aListWithAWrongHashLeavesTheOldListsInPlace() throws Exception {
        // The first sync stores version 3, so there is an earlier set for the failed sync to keep.
        AssistCore.checkForUpdates(app);
        String before = stored("block-custom.txt");
        Files.writeString(lists.resolve("block-custom.txt"), "new.example\n");
        Files.writeString(lists.resolve("version"), "4");
        JSONObject manifest = AssistCore.fetchManifest(app);
        // syncLists gets this altered manifest directly, so the hash it checks for
        // block-custom.txt no longer comes from the server.
        manifest.getJSONObject("files").put("block-custom.txt", "00".repeat(32));
        assertFalse(AssistCore.syncLists(app, manifest));
        assertEquals(before, stored("block-custom.txt"));
        assertEquals(3, DnsVpnService.prefs(app).getInt("list_version", 0));
    }

    @Test
    public void withTheServerDownCheckUpdateFails() throws Exception {
        server.close();
        JSONObject r = new JSONObject(AssistCore.checkForUpdates(app));
        assertFalse(r.getBoolean("ok"));
        assertEquals("업데이트 서버에 연결하지 못했어요 (준비 중)", r.getString("message"));
        // last_check is written even when the server cannot be reached.
        assertTrue(DnsVpnService.prefs(app).getLong("last_check", 0) > 0);
    }
}
