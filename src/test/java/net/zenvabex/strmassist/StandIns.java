package net.zenvabex.strmassist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;

import net.zenvabex.strmassist.stubs.Phone;
import net.zenvabex.strmassist.stubs.UpdateServer;
import net.zenvabex.strmassist.stubs.UpstreamDns;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The server and resolver stand-ins on a copy of the sample lists, the apps installed, the app pointed at them. */
abstract class StandIns {
    Application app;
    Path lists;
    UpdateServer server;
    UpstreamDns dns;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        lists = Files.createTempDirectory("lists");
        for (Path f : Files.newDirectoryStream(Path.of("stubs/server"))) Files.copy(f, lists.resolve(f.getFileName()));
        server = new UpdateServer(lists);
        dns = new UpstreamDns(Path.of("stubs/hosts"));
        DnsVpnService.prefs(app).edit().putString("server_url", server.url()).putString("upstream_dns", dns.address()).apply();
        Phone.installApps();
    }

    @After
    public void stopStandIns() {
        if (Phone.service != null) Phone.service.destroy();
        Phone.service = null;
        server.close();
        dns.close();
    }

    /** Runs async(name) as the page does and returns what window.__avlnDone received. */
    String async(JsBridge bridge, String name) throws Exception {
        bridge.async(name, "7");
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(bridge.webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.__avlnDone(\"7\",")) {
                return new JSONArray("[" + js.substring(18, js.length() - 1) + "]").getString(1);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer to " + name);
    }

    /** Lets the UI thread run, then hands the service intents that the app started to the service. */
    void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Phone.deliverServices();
    }
}
