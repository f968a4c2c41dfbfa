/*
 * Exposes native operations to the page's JavaScript through a WebView. Calls that touch the UI,
 * such as start, stop and the permission or settings screens, are handed to the activity's UI
 * thread. Setting changes go to DnsVpnService's shared preferences, and when the VPN service is
 * running they are followed by an intent to it. Queries such as state() and inbox() answer
 * synchronously with JSON strings. async() hands a method name and its id to BridgeInvoke on a
 * new thread, and notifyDone delivers a result for an id by calling window.__avlnDone.
 */
package net.zenvabex.strmassist;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** JS ↔ Native 브릿지. */
public final class JsBridge {

    /**
     * Used as the Context for preferences, intents, package lookups and UI-thread posting.
     */
    public final MainActivity activity;
    public final WebView webView;

    public JsBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** 브릿지 응답 전달. 키와 값을 quote해 JS 호출문을 만들고 webView.post()로 UI 스레드에 넘긴다. */
    public final void notifyDone(String id, String result) {
        // Both values become escaped JSON string literals, which are also valid JavaScript, so
        // quotes or newlines in a result cannot break the generated call; String.valueOf first
        // turns a null result into the text "null".
        String sid = JSONObject.quote(id);
        String sresult = JSONObject.quote(String.valueOf(result));
        webView.post(new JsEvaluator(this, "window.__avlnDone(" + sid + "," + sresult + ")"));
    }

    /** 설정 화면을 연다. 해당 화면을 열 수 없으면 기본 설정 화면으로 대신한다. */
    public final void openSettings(String action) {
        try {
            // Any failure to launch, such as no activity handling the action, drops to the
            // fallback below; the fallback launch is not caught, so its exception reaches the
            // caller.
            activity.startActivity(new Intent(action));
        } catch (Exception e) {
            activity.startActivity(new Intent("android.settings.SETTINGS"));
        }
    }

    /**
     * Returns at once; each call starts its own thread, so several requests can run in parallel
     * and finish in any order.
     */
    @JavascriptInterface public void async(String method, String id) {
        // 별도 스레드에서 실행
        new Thread(new BridgeInvoke(this, method, id), "avln-bridge").start();
    }

    @JavascriptInterface public void start() {
        // JavascriptInterface methods run on a WebView background thread, so activity work is
        // queued on the UI thread instead of run here.
        activity.runOnUiThread(new MainActivityAction(activity, 2));
    }
    @JavascriptInterface public void stop() {
        activity.runOnUiThread(new MainActivityAction(activity, 1));
    }
    @JavascriptInterface public void reloadLists() {
        if (DnsVpnService.running) {
            activity.startService(new Intent(activity, DnsVpnService.class).setAction("net.zenvabex.strmassist.RELOAD"));
        }
    }

    @JavascriptInterface public void openAppInfo() {
        activity.runOnUiThread(new SettingsOpener(this, 0));
    }
    @JavascriptInterface public void openVpnSettings() {
        activity.runOnUiThread(new SettingsOpener(this, 2));
    }

    @JavascriptInterface public void requestNotif() {
        activity.runOnUiThread(new MainActivityAction(activity, 0));
    }

    @JavascriptInterface public void requestBattery() {
        activity.runOnUiThread(new SettingsOpener(this, 1));
    }

    @JavascriptInterface public void acceptConsent() {
        DnsVpnService.prefs(activity).edit().putBoolean("consent", true).apply();
    }

    @JavascriptInterface public void clearInboxSent() {
        // Only unsent items stay; the load, filter and save run under AssistCore.LOCK as report() does.
        synchronized (AssistCore.LOCK) {
            try {
                JSONObject inbox = AssistCore.loadInbox(activity);
                JSONArray items = inbox.getJSONArray("items");
                JSONArray kept = new JSONArray();
                for (int i = 0; i < items.length(); i++) {
                    if (!items.getJSONObject(i).optBoolean("sent")) kept.put(items.get(i));
                }
                AssistCore.saveInbox(activity, inbox.put("items", kept));
            } catch (Exception e) {
                Log.w("AvlnStrmAssist", "inbox clear failed", e);
            }
        }
    }

    @JavascriptInterface public String inbox() {
        try {
            // Labels are added to the loaded copy only and never saved; any failure, such as a
            // missing "items" array, yields the empty list "[]".
            JSONArray items = AssistCore.loadInbox(activity).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                if (it.has("app")) {
                    it.put("label", BlockStats.labelFor(activity, it.getString("app")));
                }
            }
            return items.toString();
        } catch (Exception e) {
            return "[]";
        }
    }

    @JavascriptInterface public String queries(int limit) {
        // 조회 로그의 최근 limit줄을 최신순으로 돌려준다. .1을 먼저 읽어 기록 순서를 지킨다.
        ArrayDeque<JSONObject> newest = new ArrayDeque<>();
        for (String name : new String[]{"queries.log.1", "queries.log"}) {
            java.io.File f = new java.io.File(activity.getFilesDir(), name);
            if (!f.exists()) continue;
            try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(f))) {
                String ln;
                while ((ln = br.readLine()) != null) {
                    String[] p = ln.split("\t");
                    if (p.length < 3) continue;
                    long ts;
                    try { ts = Long.parseLong(p[0]); } catch (NumberFormatException e) { continue; }
                    newest.addFirst(new JSONObject().put("ts", ts).put("domain", p[1]).put("app", p[2]));
                    if (newest.size() > limit) newest.removeLast();
                }
            } catch (Exception e) {
            }
        }
        JSONArray a = new JSONArray();
        for (JSONObject o : newest) {
            try { a.put(o.put("label", BlockStats.labelFor(activity, o.getString("app")))); } catch (Exception ignored) {}
        }
        return a.toString();
    }

    @JavascriptInterface public void setPublic(boolean on) {
        DnsVpnService.prefs(activity).edit().putBoolean("public_list", on).apply();
        if (DnsVpnService.running) {
            // Only a running service is notified, with the RELOAD action; otherwise only the
            // preference changes.
            activity.startService(new Intent(activity, DnsVpnService.class).setAction("net.zenvabex.strmassist.RELOAD"));
        }
    }

    @JavascriptInterface public void setScope(String scope) {
        // Anything other than exactly "all", including null or a different case, is stored as
        // "stream".
        String value = "all".equals(scope) ? "all" : "stream";
        DnsVpnService.prefs(activity).edit().putString("scope", value).apply();
        if (DnsVpnService.running) {
            // Unlike setPublic, a scope change sends RESTART rather than RELOAD to a running
            // service.
            activity.startService(new Intent(activity, DnsVpnService.class).setAction("net.zenvabex.strmassist.RESTART"));
        }
    }

    @JavascriptInterface public String state() {
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            JSONObject o = new JSONObject();
            o.put("running", DnsVpnService.running);
            o.put("listsReady", DnsVpnService.listsReady);
            o.put("scope", DnsVpnService.scope(activity));                               // "stream" | "all"
            // Until these preferences are written, the public list reads as on and auto-send and
            // consent read as off.
            o.put("publicOn", DnsVpnService.prefs(activity).getBoolean("public_list", true));
            o.put("autoSend", DnsVpnService.prefs(activity).getBoolean("auto_send", false)); // 자동 제출
            o.put("listVersion", DnsVpnService.prefs(activity).getInt("list_version", 0));
            o.put("lastCheck", DnsVpnService.prefs(activity).getLong("last_check", 0));
            o.put("appVersion", pi.versionName);
            o.put("consent", DnsVpnService.prefs(activity).getBoolean("consent", false)); // 최초 동의 화면
            o.put("debug", false);
            o.put("unsent", AssistCore.countUnsent(activity));                           // 미제출 보고
            o.put("notifOk", activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED);
            o.put("batteryOk", ((android.os.PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                    .isIgnoringBatteryOptimizations(activity.getPackageName()));
            o.put("alwaysOn", DnsVpnService.alwaysOn);
            o.put("lockdown", DnsVpnService.lockdown);
            // 설치된 패키지만 모은다
            JSONArray inst = new JSONArray();
            for (String pkg : AssistCore.STREAMING_PACKAGES) {
                // getPackageInfo throws for a package that is not installed, so only installed
                // ones reach the array.
                try { activity.getPackageManager().getPackageInfo(pkg, 0); inst.put(pkg); } catch (Exception ignored) {}
            }
            o.put("installed", inst);
            JSONObject stats = BlockStats.blockStats(activity);
            o.put("stats", stats);
            return o.toString();
        } catch (Exception e) {
            // Any failure while building the snapshot becomes a one-key JSON object holding the
            // exception text, so the page always receives parseable JSON.
            return "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
    }

    @JavascriptInterface public void openUrl(String url) {
        // https만 허용
        if (url == null || !url.startsWith("https://")) return;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
    @JavascriptInterface public void setAutoSend(boolean on) {
        DnsVpnService.prefs(activity).edit().putBoolean("auto_send", on).apply();
        if (on) AutoSendScheduler.scheduleAutoSend(activity);
    }
    @JavascriptInterface public int report() {
        // 지난 1분간 조회 로그에서 알려진 앱의 도메인을 모아 수신함에 보고 항목으로 추가한다.
        long now = System.currentTimeMillis();
        Set<String> labeled = new LinkedHashSet<>();
        // The rotated file is read before the current one so lines arrive in write order; a
        // missing file is skipped.
        String[] logs = {"queries.log.1", "queries.log"};
        for (String name : logs) {
            java.io.File f = new java.io.File(activity.getFilesDir(), name);
            if (!f.exists()) continue;
            try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(f))) {
                String ln;
                while ((ln = br.readLine()) != null) {
                    // Lines are timestamp, domain and source as written by LogFiles.appendLine;
                    // short lines and unparsable timestamps are skipped.
                    String[] p = ln.split("\t");
                    if (p.length < 3) continue;
                    long ts;
                    try { ts = Long.parseLong(p[0]); } catch (NumberFormatException e) { continue; }
                    // Keeps the window [now − 60000, now]: with now = 1,000,000 a line stamped
                    // 940,000 counts and 939,999 does not, and future stamps are dropped too.
                    if (ts < now - 60_000L || ts > now) continue;
                    // Entries read "source domain", and the LinkedHashSet keeps one copy of each
                    // pair in first-seen order.
                    if (AssistCore.isStreamingPackage(p[2])) labeled.add(p[2] + " " + p[1]);
                }
            } catch (Exception e) {
            }
        }
        JSONArray a = new JSONArray();
        for (String d : labeled) a.put(d);
        // Load, append and save run as one step under AssistCore.LOCK so they cannot interleave
        // with other code holding that lock.
        synchronized (AssistCore.LOCK) {
            try {
                JSONObject inbox = AssistCore.loadInbox(activity);
                JSONObject it = new JSONObject();
                // The id comes from the millisecond time, and an item is added even when no
                // domains were found.
                it.put("id", "r" + now);
                it.put("type", "report");
                it.put("domains", a);
                it.put("ts", now);
                it.put("sent", false);
                inbox.getJSONArray("items").put(it);
                AssistCore.saveInbox(activity, inbox);
            } catch (Exception e) {
                Log.w("AvlnStrmAssist", "inbox report failed", e);
            }
        }
        AssistCore.showInboxNotification(activity);
        AutoSendScheduler.scheduleAutoSend(activity);
        Log.i("AvlnStrmAssist", "AD REPORT " + a.length() + " domains");
        return a.length();
    }


}
