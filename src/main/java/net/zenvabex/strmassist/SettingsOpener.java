/*
 * Opens a system settings screen chosen by a numeric code, falling back to a broader screen when
 * the specific one cannot be started.
 */
package net.zenvabex.strmassist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class SettingsOpener implements Runnable {

    public final int action;
    public final JsBridge host;

    public SettingsOpener(JsBridge host,int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void run() {
        // Code 0 opens this app's details page, 1 asks for a battery optimization exemption for
        // this package, and anything else opens VPN settings.
        Context ctx = host.activity;
        switch (this.action) {
            case 0:
                try {
                    ctx.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:" + ctx.getPackageName())));
                } catch (Exception e) {
                    // The fallback passes only an action string to openSettings, without the package
                    // URI.
                    host.openSettings("android.settings.SETTINGS");
                }
                break;
            case 1:
                try {
                    ctx.startActivity(
                            new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                                    Uri.parse("package:" + ctx.getPackageName())));
                } catch (Exception e) {
                    // Falls back to the list of all battery optimization settings.
                    host.openSettings("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                }
                break;
            default:
                this.host.openSettings("android.settings.VPN_SETTINGS");
        }
    }
}
