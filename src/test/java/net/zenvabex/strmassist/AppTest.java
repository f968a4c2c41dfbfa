/*
 * Robolectric tests of MainActivity and the JsBridge it registers as "avln", each building a fresh
 * activity through create, start and resume with setup(). They cover loading the bundled page,
 * holding a "tab" extra until the page has finished loading, the consent flag in the bridge state,
 * the VPN consent and start/stop intents, the system settings screens, and a tap on the inbox
 * notification opening the inbox tab. No page script runs under ShadowWebView, so the tests call
 * onPageFinished themselves and read back the last evaluated script.
 */
package net.zenvabex.strmassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * shadowOf(app) records the services and activities started from this context, which is how
     * the tests read the intents that were sent.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensThePageWithTheBridgeAndATabAskedForBeforeTheLoad() throws Exception {
        // The tab arrives before the page has loaded, so openTab in onCreate finds pageReady false
        // and keeps "log" in pendingTab instead of running a script.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("tab", "log")).setup();
        MainActivity a = c.get();
        ShadowWebView web = shadowOf(a.webView);
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertSame(a.bridge, web.getJavascriptInterface("avln"));
        // The asset must define window.__avlnDone, the page callback that async bridge answers are
        // delivered to.
        assertTrue(new String(a.getAssets().open("index.html").readAllBytes()).contains("window.__avlnDone"));
        assertEquals("log", a.pendingTab);

        // Finishing the load by hand is what marks the page ready and flushes the waiting tab; the
        // asserts below expect pendingTab to be cleared exactly once, after the script has been
        // sent.
        web.getWebViewClient().onPageFinished(a.webView, web.getLastLoadedUrl());
        assertTrue(a.pageReady);
        assertNull(a.pendingTab);
        // JSONObject.quote wraps the tab in double quotes, so "log" becomes the script argument
        // "log" with its quotes.
        assertEquals("window.__avlnOpenTab(\"log\")", web.getLastEvaluatedJavascript());
    }

    @Test
    public void consentIsRememberedInState() throws Exception {
        JsBridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().bridge;
        // A fresh activity reports consent as false until acceptConsent is called; both are read
        // back through the JSON returned by state().
        assertFalse(new JSONObject(bridge.state()).getBoolean("consent"));
        bridge.acceptConsent();
        assertTrue(new JSONObject(bridge.state()).getBoolean("consent"));
    }

    @Test
    public void startAsksForVpnConsentThenStartsTheServiceAndStopSendsStop() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No prepare result is set here, so VpnService.prepare returns a consent intent, and
        // requestStart launches it with request code 1 instead of starting the service.
        a.bridge.start();
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        assertNull(shadowOf(app).getNextStartedService());
        // Returning RESULT_OK for that same intent reaches onActivityResult, which starts
        // DnsVpnService with no action, the plain start branch of onStartCommand.
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DnsVpnService.class.getName(), start.getComponent().getClassName());
        assertNull(start.getAction());

        // Stopping is only an intent carrying the STOP action; the service never runs in this
        // test, so only the recorded intent is checked.
        a.bridge.stop();
        assertEquals("net.zenvabex.strmassist.STOP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void systemScreensOpen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.bridge.openAppInfo();
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", info.getAction());
        assertEquals("package:net.zenvabex.strmassist", info.getDataString());
        a.bridge.openVpnSettings();
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        a.bridge.requestBattery();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(app).getNextStartedActivity().getAction());
        // An http address starts nothing, while the https one starts an activity with the address
        // as its data.
        a.bridge.openUrl("http://updates.example/app.apk");
        assertNull(shadowOf(app).getNextStartedActivity());
        a.bridge.openUrl("https://updates.example/app.apk");
        assertEquals("https://updates.example/app.apk", shadowOf(app).getNextStartedActivity().getDataString());
        a.bridge.requestNotif();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void tappingTheInboxNotificationOpensTheInboxTab() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The page is made ready first, so the tab in the later intent is opened at once rather
        // than kept in pendingTab.
        shadowOf(c.get().webView).getWebViewClient().onPageFinished(c.get().webView, "file:///android_asset/index.html");
        // Item b is already sent, so the notification built from this inbox counts one item.
        Files.writeString(new File(app.getFilesDir(), "inbox.json").toPath(), "{\"items\":[{\"id\":\"a\"},{\"id\":\"b\",\"sent\":true}]}");
        AssistCore.showInboxNotification(app);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("새 광고 주소 1건", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_emblem_fg, n.getSmallIcon().getResId());

        // The notification's content intent is handed to the live activity through onNewIntent,
        // and its "inbox" tab goes straight to openTabFor.
        c.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        // Idling the main looper lets any work posted to it run before the last script is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__avlnOpenTab(\"inbox\")", shadowOf(c.get().webView).getLastEvaluatedJavascript());
    }
}
