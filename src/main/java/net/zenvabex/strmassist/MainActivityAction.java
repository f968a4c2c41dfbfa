/*
 * Runs one of several component actions as a Runnable, chosen by a number fixed at construction.
 */
package net.zenvabex.strmassist;

import android.content.ContextWrapper;

public final class MainActivityAction implements Runnable {

    public final int action;
    public final ContextWrapper target;

    public MainActivityAction(ContextWrapper target,int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        // Codes 0 to 2 cast target to MainActivity and any other code casts it to DnsVpnService,
        // so the target's type must match the code.
        switch (this.action) {
            case 0:
                ((MainActivity) target).requestNotif();
                break;
            case 1:
                ((MainActivity) target).stopVpn();
                break;
            case 2:
                ((MainActivity) target).requestStart();
                break;
            default:
                DnsVpnService.runListUpdate((DnsVpnService) target);
        }
    }
}
