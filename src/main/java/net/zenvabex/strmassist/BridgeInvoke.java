/*
 * Performs a named bridge call and passes its result string back under the caller's callback id.
 */
package net.zenvabex.strmassist;

public final class BridgeInvoke implements Runnable {

    public final JsBridge bridge;
    public final String method;
    public final String callbackId;

    public BridgeInvoke(JsBridge bridge,String method2,String callbackId2) {
        this.bridge = bridge;
        this.method = method2;
        this.callbackId = callbackId2;
    }

    /**
     * reportInbox and checkForUpdates open network connections, so this must run off the main
     * thread.
     */
    @Override
    public final void run() {
        String method2 = this.method;
        String callbackId2 = this.callbackId;
        JsBridge jsBridge = this.bridge;
        try {
            MainActivity ctx = jsBridge.activity;
            switch (method2) {
                case "send":
                    jsBridge.notifyDone(callbackId2,AssistCore.reportInbox(ctx));
                    break;
                case "checkUpdate":
                    jsBridge.notifyDone(callbackId2,AssistCore.checkForUpdates(ctx));
                    break;
                default:
                    // Unknown method names still get an answer: an empty JSON object.
                    jsBridge.notifyDone(callbackId2,"{}");
            }
        } catch (Exception ex) {
            // Failures answer with error text instead of JSON, so the script side receives both
            // kinds of reply.
            jsBridge.notifyDone(callbackId2,"오류: " + ex.getMessage());
        }
    }
}
