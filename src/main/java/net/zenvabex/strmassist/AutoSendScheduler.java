/*
 * Holds at most one pending automatic report on a single-thread scheduler; a new request replaces
 * the one still waiting, so a burst of calls ends in one send.
 */
package net.zenvabex.strmassist;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// 자동 발송이 켜져 있으면 30초 뒤 발송을 예약한다. 다시 불리면 이전 예약을 취소하고 새로 잡는다.
public abstract class AutoSendScheduler {
    /**
     * Uses one thread, so scheduled sends never run at the same time as each other.
     */
    public static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    public static ScheduledFuture<?> pendingSend;

    /**
     * Synchronized so that two callers cannot both read and replace pendingSend; calls at 0 s and
     * 20 s leave a single send at 50 s.
     */
    public static synchronized void scheduleAutoSend(Context ctx) {
        if (!DnsVpnService.prefs(ctx).getBoolean("auto_send", false)) return;
        Context appCtx = ctx.getApplicationContext();
        // cancel(false) stops a send that has not begun but lets one that is already running
        // finish.
        if (pendingSend != null) pendingSend.cancel(false);
        pendingSend = EXECUTOR.schedule(new AutoSendTask(appCtx), 30, TimeUnit.SECONDS);
    }
}
