/*
 * Runs one inbox report and logs the message it returns.
 */
package net.zenvabex.strmassist;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Callable;

// 자동 발송 예약(AutoSendScheduler)이 30초 뒤 실행하는 작업.
public final class AutoSendTask implements Callable<Object> {
    /**
     * The scheduler passes the application context, so the task does not hold an activity.
     */
    public final Context ctx;

    public AutoSendTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public final Object call() {
        String msg = AssistCore.reportInbox(ctx);
        // Returns the int from Log.i, boxed, to satisfy Callable.
        return Log.i("AvlnStrmAssist", "auto send: " + msg);
    }
}
