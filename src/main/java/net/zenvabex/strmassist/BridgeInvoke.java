/*
 * Performs a named bridge call and passes its result string back under the caller's callback id.
 */
package net.zenvabex.strmassist;

public final class BridgeInvoke implements Runnable {

    public final JsBridge bridge;
    public final String method;
    public final String callbackId;

    public BridgeInvoke(JsBridge bridge, String method, String callbackId) {
        this.bridge = bridge;
        this.method = method;
        this.callbackId = callbackId;
    }

    /**
     * reportInbox and checkForUpdates open network connections, so this must run off the main
     * thread.
     */
    @Override
    public final void run() {
        try {
            MainActivity ctx = bridge.activity;
            switch (method) {
                case "send":
                    bridge.notifyDone(callbackId, AssistCore.reportInbox(ctx));
                    break;
                case "checkUpdate":
                    bridge.notifyDone(callbackId, AssistCore.checkForUpdates(ctx));
                    break;
                default:
                    // Unknown method names still get an answer: an empty JSON object.
                    bridge.notifyDone(callbackId, "{}");
            }
        } catch (Exception ex) {
            // Failures answer with error text instead of JSON, so the script side receives both
            // kinds of reply.
            bridge.notifyDone(callbackId, "오류: " + ex.getMessage());
        }
    }
}
