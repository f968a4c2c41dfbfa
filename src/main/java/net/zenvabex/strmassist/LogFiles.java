/*
 * Names the two log files in the app files directory; appendLine adds tab-separated timestamp,
 * domain and source lines and rotates by size.
 */
package net.zenvabex.strmassist;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/** 로그 파일 — blocked.log(차단 기록)와 queries.log(조회 기록). */
public final class LogFiles {

    public final File blockedLog, queriesLog;

    public LogFiles(Context c) {
        blockedLog = new File(c.getFilesDir(), "blocked.log");
        queriesLog = new File(c.getFilesDir(), "queries.log");
    }

    /** 한 줄(시각, 도메인, 출처)을 덧붙인다. 파일이 maxBytes를 넘으면 먼저 .1로 로테이션한다. */
    public static void appendLine(File f, String domain, String source, long maxBytes) {
        try {
            // At most two generations exist: an oversized file replaces the old .1 and writing
            // restarts in a new file, while a missing file has length 0 and never rotates.
            if (f.length() > maxBytes) {
                File old = new File(f.getPath() + ".1");
                old.delete();
                f.renameTo(old);
            }
            try (Writer w = new FileWriter(f, true)) {
                w.write(System.currentTimeMillis() + "\t" + domain + "\t" + source + "\n");
            }
        } catch (IOException e) {
            Log.w("AvlnStrmAssist", "log write failed", e);
        }
    }
}
