/*
 * Stand-in for the phone: the start of the app here. It runs MainActivity in Robolectric with the
 * server and resolver stand-ins on this machine, and plays what a phone would: the page (it calls
 * the bridge methods named in -Dcalls and prints what they return and what reaches
 * window.__avlnDone), the OS (it shows started activities, answers the VPN consent screen with OK,
 * delivers started services to DnsVpnService, shows notifications posted or cancelled and taps the
 * inbox notification) and the other apps (query PKG DOMAIN sends a DNS query through the VPN).
 *
 *   mvn -q test -Dtest=Phone -Dcalls="acceptConsent; start; query tv.twitch.android.app ads.example.com; state"
 *
 * Calls, separated by ';': a bridge method and its arguments (setScope all, queries 20),
 * async NAME ID, query PKG DOMAIN, wait SECONDS, tap.
 */
package net.zenvabex.strmassist.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.zenvabex.strmassist.DnsVpnService;
import net.zenvabex.strmassist.JsBridge;
import net.zenvabex.strmassist.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    static final String[][] APPS = {
            {"com.navercorp.game.android.community", "10101"}, {"kr.co.nowcom.mobile.afreeca", "10102"},
            {"me.ci", "10103"}, {"tv.twitch.android.app", "10104"}, {"com.example.browser", "10105"}};

    public static ServiceController<DnsVpnService> service;
    static int startId;

    ActivityController<MainActivity> activity;
    Map<Integer, String> shown = new HashMap<>();
    String lastScript;

    /** Installs the four streaming apps and a browser, each with its own uid. */
    public static void installApps() {
        for (String[] app : APPS) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = app[0];
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = app[0];
            pi.applicationInfo.uid = Integer.parseInt(app[1]);
            pi.applicationInfo.nonLocalizedLabel = app[0].equals("com.example.browser") ? "Browser" : null;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(pi.applicationInfo.uid, app[0]);
        }
    }

    /** Hands each service intent that the app started to DnsVpnService, as the OS would. */
    public static String deliverServices() {
        StringBuilder out = new StringBuilder();
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            out.append("service intent: ").append(i.getAction() == null ? "(start)" : i.getAction()).append('\n');
            if (service == null) service = Robolectric.buildService(DnsVpnService.class).create();
            // Each start is delivered with flags 0, so the service never sees the redelivery or
            // retry flags the system can pass.
            service.withIntent(i).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                out.append("service stopped\n");
            }
        }
        return out.toString();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (UpdateServer server = new UpdateServer(Path.of("stubs/server"));
             UpstreamDns dns = new UpstreamDns(Path.of("stubs/hosts"))) {
            DnsVpnService.prefs(app).edit().putString("server_url", server.url())
                    .putString("upstream_dns", dns.address()).apply();
            System.out.println("[phone] server stand-in " + server.url() + ", resolver stand-in " + dns.address());
            installApps();
            // The phone has not yet given this app VPN consent.
            ShadowVpnService.setPrepareResult(new Intent().setComponent(
                    new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")));
            activity = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            ShadowWebView web = shadowOf(activity.get().webView);
            System.out.println("[phone] page " + web.getLastLoadedUrl() + ", bridge 'avln' "
                    + (web.getJavascriptInterface("avln") instanceof JsBridge ? "registered" : "missing"));
            web.getWebViewClient().onPageFinished(activity.get().webView, web.getLastLoadedUrl());
            settle();
            for (String call : System.getProperty("calls", "state").split(";")) {
                if (!call.isBlank()) perform(call.trim().split("\\s+"));
            }
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
    }

    void perform(String[] c) throws Exception {
        System.out.println("> " + String.join(" ", c));
        JsBridge bridge = activity.get().bridge;
        switch (c[0]) {
            case "query":
                System.out.println("  = " + VpnDevice.query(c[1], c[2]));
                break;
            case "wait":
                long until = System.currentTimeMillis() + (long) (Double.parseDouble(c[1]) * 1000);
                while (System.currentTimeMillis() < until) {
                    settle();
                    Thread.sleep(100);
                }
                break;
            case "tap":
                Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1);
                if (n == null) {
                    System.out.println("  = no inbox notification to tap");
                    break;
                }
                Intent tap = shadowOf(n.contentIntent).getSavedIntent();
                System.out.println("  activity intent: " + tap.getComponent().getShortClassName() + " tab=" + tap.getStringExtra("tab"));
                activity.newIntent(tap);
                break;
            case "async":
                bridge.async(c[1], c[2]);
                String done = "window.__avlnDone(" + org.json.JSONObject.quote(c[2]);
                for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                        && (lastScript == null || !lastScript.startsWith(done)); Thread.sleep(50)) {
                    settle();
                }
                break;
            default:
                Method m = Arrays.stream(JsBridge.class.getMethods())
                        .filter(x -> x.getName().equals(c[0]) && x.isAnnotationPresent(JavascriptInterface.class)
                                && x.getParameterCount() == c.length - 1)
                        .findFirst().orElse(null);
                if (m == null) {
                    System.out.println("  = no such bridge call");
                    break;
                }
                Object[] args = new Object[c.length - 1];
                for (int i = 0; i < args.length; i++) {
                    Class<?> t = m.getParameterTypes()[i];
                    args[i] = t == boolean.class ? (Object) Boolean.parseBoolean(c[i + 1])
                            : t == int.class ? (Object) Integer.parseInt(c[i + 1]) : c[i + 1];
                }
                Object r = m.invoke(bridge, args);
                if (m.getReturnType() != void.class) System.out.println("  = " + r);
        }
        settle();
    }

    /** Lets the UI thread run, then shows what the app asked of the OS and what the page got. */
    void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  activity started: " + i);
            if (i.getComponent() != null && "com.android.vpndialogs".equals(i.getComponent().getPackageName())) {
                System.out.println("  [phone] the user allows the VPN");
                ShadowVpnService.setPrepareResult(null);
                shadowOf(activity.get()).receiveResult(i, Activity.RESULT_OK, null);
            }
        }
        String s = deliverServices();
        if (!s.isEmpty()) System.out.print(s.replaceAll("(?m)^", "  "));
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification sbn : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            now.put(sbn.getId(), String.valueOf(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            if (!e.getValue().equals(shown.get(e.getKey()))) System.out.println("  notification posted: " + e.getValue());
        }
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) System.out.println("  notification cancelled: " + shown.get(id));
        }
        shown = now;
        String script = shadowOf(activity.get().webView).getLastEvaluatedJavascript();
        if (script != null && !script.equals(lastScript)) System.out.println("  page script: " + script);
        lastScript = script;
        shadowOf(Looper.getMainLooper()).idle();
    }
}
