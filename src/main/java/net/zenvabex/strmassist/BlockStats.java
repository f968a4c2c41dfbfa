/*
 * Summarises blocked.log for the UI and turns package names or numeric UIDs into display labels.
 * blockStats reads every line (timestamp, domain, source, optional kind), counts today and total
 * overall and per app, and keeps the newest 100 entries. It caches the JSON until the file's
 * length, modification time or the current day changes. labelFor resolves UIDs through
 * resolvePackage, then tries the fixed known-app table and a synchronized cache filled from
 * PackageManager; blockStats uses it for every app and recent entry.
 */
package net.zenvabex.strmassist;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BlockStats {
    /**
     * The same object is handed to every caller until the cache is rebuilt.
     */
    public static JSONObject cachedStats;
    /**
     * Insertion order fixes the order in which known apps lead the "apps" array.
     */
    public static final LinkedHashMap<String, String> knownLabels;
    public static long cachedLogLength;
    public static long cachedLogModified;
    public static long cachedDayStart;
    /**
     * Keyed by resolved package string; entries, fallback labels included, are never removed for
     * the life of the process.
     */
    public static final HashMap<String, String> labelCache;

    static {
        knownLabels = new LinkedHashMap<>();
        knownLabels.put("com.navercorp.game.android.community", "치지직");
        knownLabels.put("kr.co.nowcom.mobile.afreeca", "SOOP");
        knownLabels.put("me.ci", "씨미");
        knownLabels.put("tv.twitch.android.app", "트위치");
        // -1 never equals a real file length, modification time or midnight value, so these cannot
        // match before the first real count.
        cachedLogLength = -1L;
        cachedLogModified = -1L;
        cachedDayStart = -1L;
        labelCache = new HashMap<>();
    }

    public static String labelFor(Context context, String app) {
        // 알려진 스트리밍 앱은 한글 이름, 그 외엔 설치된 앱 라벨(없으면 "앱 <uid>" 또는 원문).
        String pkg = resolvePackage(context, app);
        // Null, empty or "?" sources all map to the "확인 불가" label.
        if (pkg == null || pkg.isEmpty() || "?".equals(pkg)) {
            return "확인 불가";
        }
        String label = knownLabels.get(pkg);
        if (label != null) {
            return label;
        }
        synchronized (labelCache) {
            label = labelCache.get(pkg);
            if (label != null) {
                return label;
            }
            String resolved;
            try {
                PackageManager pm = context.getPackageManager();
                // A shared-UID name such as "com.x:shared" is looked up as "com.x"; if the lookup
                // fails, an all-digit value such as "10123" becomes "앱 10123" and anything else is
                // returned as is.
                resolved = pm.getApplicationLabel(pm.getApplicationInfo(pkg.split(":")[0], 0)).toString();
            } catch (Exception exception) {
                if (pkg.matches("\\d+")) {
                    resolved = "앱 " + pkg;
                } else {
                    resolved = pkg;
                }
            }
            labelCache.put(pkg, resolved);
            label = resolved;
        }
        return label;
    }

    // 숫자 UID면 패키지명으로 바꾼다.
    public static String resolvePackage(Context context, String app) {
        // Only all-digit strings are treated as UIDs; a value too large for int makes parseInt
        // throw, and like an unknown UID with a null name it is returned unchanged.
        if (app != null && app.matches("\\d+")) {
            try {
                String name = context.getPackageManager().getNameForUid(Integer.parseInt(app));
                if (name != null) {
                    app = name.split(":")[0];
                }
            } catch (Exception e) {
            }
        }

        return app;
    }

    // 차단 로그 집계 — 오늘/전체 건수, 앱별 건수, 최근 100건.
    public static synchronized JSONObject blockStats(Context context) throws IOException, JSONException {
        File file = new File(context.getFilesDir(), "blocked.log");
        Calendar cal = Calendar.getInstance();
        // Clears hour-of-day, minute, second and millisecond, so dayStart is local midnight and
        // "today" means since then.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long dayStart = cal.getTimeInMillis();
        // Rebuilds only when blocked.log's size or modification time differs or the day has rolled
        // over, so midnight refreshes the today counts even with no new lines.
        if (cachedStats != null && file.length() == cachedLogLength && file.lastModified() == cachedLogModified
                && dayStart == cachedDayStart) {
            return cachedStats;
        }
        // 알려진 스트리밍 앱은 기록이 없어도 0건으로 먼저 넣어 둔다.
        LinkedHashMap<String, int[]> perApp = new LinkedHashMap<>();
        for (String known : knownLabels.keySet()) {
            // Each int[2] holds today's count at index 0 and the total at index 1.
            perApp.put(known, new int[2]);
        }
        ArrayDeque<JSONObject> recentDeque = new ArrayDeque<>();
        int total = 0;
        int today = 0;
        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(file), 65536)) {
                while (true) {
                    String line = br.readLine();
                    if (line == null) break;
                    String[] fields = line.split("\t");
                    if (fields.length >= 3) {
                        long ts;
                        try {
                            ts = Long.parseLong(fields[0]);
                        } catch (NumberFormatException nfe) {
                            continue;
                        }
                        boolean isToday = ts >= dayStart;
                        total++;
                        if (isToday) today++;
                        // UID sources are folded into package names, so a UID and the package it
                        // resolves to share one counter.
                        String pkg = resolvePackage(context, fields[2]);
                        int[] appCounts = perApp.get(pkg);
                        if (appCounts == null) {
                            appCounts = new int[2];
                            perApp.put(pkg, appCounts);
                        }
                        appCounts[1]++;
                        if (isToday) appCounts[0]++;
                        JSONObject rj = new JSONObject();
                        rj.put("ts", ts).put("domain", fields[1]).put("pkg", pkg)
                                .put("kind", fields.length > 3 ? fields[3] : "BLOCK");
                        recentDeque.addFirst(rj);
                        if (recentDeque.size() > 100) recentDeque.removeLast();
                    }
                }
            }
        }
        JSONArray appsArr = new JSONArray();
        for (Map.Entry<String, int[]> entry : perApp.entrySet()) {
            boolean known = knownLabels.containsKey(entry.getKey());
            // 알려진 앱이 아니면 기록이 있을 때만 넣는다.
            if (!known && entry.getValue()[1] == 0) continue;
            appsArr.put(new JSONObject().put("pkg", entry.getKey())
                    .put("label", labelFor(context, entry.getKey()))
                    .put("stream", known)
                    .put("today", entry.getValue()[0])
                    .put("total", entry.getValue()[1]));
        }
        JSONArray recentArr = new JSONArray();
        for (JSONObject rec : recentDeque) {
            recentArr.put(rec.put("label", labelFor(context, rec.getString("pkg"))));
        }
        cachedStats = new JSONObject()
                .put("today", today).put("total", total)
                .put("apps", appsArr).put("recent", recentArr);
        cachedLogLength = file.length();
        cachedLogModified = file.lastModified();
        cachedDayStart = dayStart;
        return cachedStats;
    }
}
