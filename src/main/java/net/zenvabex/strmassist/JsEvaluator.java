/*
 * Runs a script in the bridge's WebView and discards the result through a null callback.
 */
package net.zenvabex.strmassist;

public final class JsEvaluator implements Runnable {

    public final JsBridge host;
    public final String script;

    public JsEvaluator(JsBridge host,String script) {
        this.host = host;
        this.script = script;
    }

    @Override
    public final void run() {
        // evaluateJavascript must be called on the WebView's UI thread, so this Runnable is meant
        // to be posted there.
        this.host.webView.evaluateJavascript(this.script, null);
    }
}
