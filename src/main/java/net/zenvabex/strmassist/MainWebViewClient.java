/*
 * After a page load, marks the page ready and pushes the current insets, then opens any tab queued
 * before loading finished and clears it so it opens only once.
 */
package net.zenvabex.strmassist;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        MainActivity.setPageReady(activity);
        MainActivity.pushInsetsFor(activity);
        if (MainActivity.getPendingTab(activity) != null) { // 대기 중인 탭이 있으면 열고 비운다
            MainActivity.openTabFor(activity, MainActivity.getPendingTab(activity));
            MainActivity.clearPendingTab(activity);
        }
    }
}
