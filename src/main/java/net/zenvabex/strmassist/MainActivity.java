/*
 * Shows the bundled page in a full-screen WebView and registers JsBridge on it as "avln". Content
 * draws under the system bars, and their insets go to the page once it is ready and whenever they
 * change. A "tab" extra, from the start or from a later intent, opens that tab, or waits in
 * pendingTab until the page has loaded. Starting asks for VPN consent first when the system needs
 * it.
 */
package net.zenvabex.strmassist;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.VpnService;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.WebView;

import org.json.JSONObject;

public class MainActivity extends Activity {

    public boolean pageReady;
    public String pendingTab;
    public WebView webView;
    public JsBridge bridge;
    /** The latest system bar insets, in device pixels. */
    public int insetTop, insetBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtils.disableFitsSystemWindows(getWindow());
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new JsBridge(this, webView);
        webView.addJavascriptInterface(bridge, "avln");
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            insetTop = bars.top;
            insetBottom = bars.bottom;
            pushInsetsFor(this);
            return insets;
        });
        setContentView(webView);
        openTab(getIntent());
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openTab(intent);
    }

    private void openTab(Intent intent) {
        String tab = intent == null ? null : intent.getStringExtra("tab");
        if (tab == null) return;
        if (pageReady) openTabFor(this, tab);
        else pendingTab = tab;
    }

    private void runScript(String script) {
        new JsEvaluator(bridge, script).run();
    }

    public static void setPageReady(MainActivity activity) {
        activity.pageReady = true;
    }

    public static void pushInsetsFor(MainActivity activity) {
        if (!activity.pageReady) return;
        float density = activity.getResources().getDisplayMetrics().density;
        activity.runScript("window.__avlnInsets(" + Math.round(activity.insetTop / density) + ","
                + Math.round(activity.insetBottom / density) + ")");
    }

    public static String getPendingTab(MainActivity activity) {
        return activity.pendingTab;
    }

    public static void openTabFor(MainActivity activity, String tab) {
        activity.runScript("window.__avlnOpenTab(" + JSONObject.quote(tab) + ")");
    }

    public static void clearPendingTab(MainActivity activity) {
        activity.pendingTab = null;
    }

    // VPN 동의가 필요하면 시스템 동의 화면을 먼저 띄우고, 허용되면 서비스를 시작한다.
    public void requestStart() {
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, 1);
        else startService(new Intent(this, DnsVpnService.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) startService(new Intent(this, DnsVpnService.class));
    }

    public void stopVpn() {
        startService(new Intent(this, DnsVpnService.class).setAction("net.zenvabex.strmassist.STOP"));
    }

    public void requestNotif() {
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
    }
}
