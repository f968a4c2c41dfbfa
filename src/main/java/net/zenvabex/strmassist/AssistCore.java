/*
 * Keeps an inbox of items in inbox.json, reports the unsent ones to a server, and mirrors the
 * unsent count in a notification. It also fetches a manifest, downloads and hash-checks domain
 * list files, and compares the app's version code with the manifest's. Separately, it builds
 * IPv4/UDP reply packets and finds where a DNS query's first question ends. Inbox reads and
 * read-modify-write cycles share LOCK, and every change to sent flags goes through markSent, which
 * then refreshes the notification. The network methods block, so they are meant for background
 * threads.
 */
package net.zenvabex.strmassist;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AssistCore {

    /**
     * Matched by exact string equality in isStreamingPackage, so the order of entries does not
     * matter.
     */
    public static final String[] STREAMING_PACKAGES = {
            "com.navercorp.game.android.community",
            "kr.co.nowcom.mobile.afreeca",
            "me.ci",
            "tv.twitch.android.app",
    };

    /**
     * Guards inbox.json: loadInbox reads under it, and markSent holds it across load, edit and
     * save so that two updates cannot interleave.
     */
    public static final Object LOCK = new Object();

    public static boolean isStreamingPackage(String pkg) {
        for (String p : STREAMING_PACKAGES) if (p.equals(pkg)) return true;
        return false;
    }

    // DNS 응답용 IPv4/UDP 패킷을 만든다(출발 포트 53).
    public static byte[] buildUdpPacket(byte[] src, byte[] dst, int dstPort, byte[] payload) {
        // Example: a 40-byte payload gives a total of 68, written big-endian as p[2]=0x00 and
        // p[3]=0x44, and a UDP length of 48.
        int total = 20 + 8 + payload.length;
        byte[] p = new byte[total];
        // Sets version 4 with a 5-word (20-byte) header; byte 6 value 0x40 sets Don't Fragment,
        // TTL is 64, and protocol 17 is UDP.
        p[0] = 0x45;
        p[2] = (byte) (total >> 8);
        p[3] = (byte) total;
        p[6] = 0x40;
        p[8] = 64;
        p[9] = 17;
        System.arraycopy(src, 0, p, 12, 4);
        System.arraycopy(dst, 0, p, 16, 4);
        long sum = 0;
        // The header checksum sums the ten 16-bit header words while the checksum field is still
        // zero, folds carries back into the low 16 bits (e.g. 0x12345 becomes 0x2345 + 1 =
        // 0x2346), and then takes the ones' complement.
        for (int i = 0; i < 20; i += 2) sum += ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        int checksum = (int) (~sum) & 0xFFFF;
        p[10] = (byte) (checksum >> 8);
        p[11] = (byte) checksum;
        // The source port is fixed at 53, so the reply carries the DNS port as its source; UDP
        // checksum bytes 26-27 stay zero, which IPv4 treats as no checksum.
        p[20] = 0;
        p[21] = 53;
        p[22] = (byte) (dstPort >> 8);
        p[23] = (byte) dstPort;
        int ulen = 8 + payload.length;
        p[24] = (byte) (ulen >> 8);
        p[25] = (byte) ulen;
        System.arraycopy(payload, 0, p, 28, payload.length);
        return p;
    }

    // inbox.json에서 아직 보내지 않은(sent 플래그 없는) 항목 개수. 알림에 쓴다.
    public static int countUnsent(Context ctx) {
        JSONArray items;
        try {
            // loadInbox itself never throws, but an inbox without an items array throws here and
            // counts as zero.
            items = loadInbox(ctx).getJSONArray("items");
        } catch (Exception e) {
            return 0;
        }
        int unsent = 0;
        try {
            for (int i = 0; i < items.length(); i++)
                if (!items.getJSONObject(i).optBoolean("sent")) unsent++;
        } catch (Exception e) {
            // 읽다 실패하면 그때까지 센 개수를 돌려준다
        }
        return unsent;
    }

    public static void markSent(Context ctx, HashSet<String> ids) {
        synchronized (LOCK) {
            // Any failure, including one in saveInbox, is swallowed, so the ids stay unsent and
            // are reported again next time.
            try {
                // The inbox is reread here, so items added after reportInbox read it are kept and
                // only matching ids change.
                JSONObject inbox = loadInbox(ctx);
                JSONArray items = inbox.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.getJSONObject(i);
                    // An item with no id compares as the empty string.
                    if (ids.contains(it.optString("id"))) it.put("sent", true);
                }
                saveInbox(ctx, inbox);
            } catch (Exception e) { /* 무시 */ }
        }
        // Runs after the save and outside the lock, so the recount sees the new flags; once
        // everything is sent the count is zero and the notification is cancelled.
        showInboxNotification(ctx);
    }

    // 보내지 않은 항목이 있으면 알림을 띄우고, 없으면 알림을 지운다.
    public static void showInboxNotification(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        int unsent = countUnsent(ctx);
        if (unsent == 0) {
            // Uses the same id as notify below, so this removes the inbox notification.
            nm.cancel(1);
            return;
        }
        // Created on every call; an existing channel with the same id is kept rather than
        // duplicated.
        NotificationChannel ch = new NotificationChannel("inbox", "새 광고 주소", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("서버로 보낼 새 광고 주소가 생기면 알려요");
        ch.setShowBadge(true);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
        // A tap opens MainActivity with tab=inbox; SINGLE_TOP lets an instance already on top
        // receive the intent instead of stacking a new one.
        Intent tap = new Intent(ctx, MainActivity.class).putExtra("tab", "inbox").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, tap, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(ctx, "inbox")
                .setSmallIcon(R.drawable.ic_emblem_fg)
                .setContentTitle("새 광고 주소 " + unsent + "건")
                .setContentText("눌러서 확인하고 서버로 보내 주세요")
                .setNumber(unsent)
                .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent)
                .setAutoCancel(false)
                .build();
        // A SecurityException from notify is dropped, so callers such as markSent still return
        // normally.
        try {
            nm.notify(1, n);
        } catch (SecurityException ignored) {
        }
    }

    // DNS 쿼리의 첫 질문(Question) 섹션이 끝나는 오프셋. 형식이 맞지 않으면 -1.
    public static int parseDnsQuestionEnd(byte[] q) {
        // A query shorter than the 12-byte DNS header cannot hold a question.
        if (q.length < 12) return -1;
        // QDCOUNT is the big-endian field at bytes 4-5; only the first question is measured, even
        // when the count is larger than 1.
        int qdCount = ((q[4] & 0xFF) << 8) | (q[5] & 0xFF);
        if (qdCount < 1) return -1;
        int off = 12;
        // Walks length-prefixed labels up to the zero byte that ends the name. Example for a.bc:
        // bytes 1 'a' 2 'b' 'c' 0 move off through 12, 14 and 17, then to 18 after the terminator,
        // so the result is 22 if the query is at least 22 bytes long.
        while (off < q.length) {
            int len = q[off] & 0xFF;
            if (len == 0) {
                off++;
                break;
            }
            // A length byte with either of its top two bits set is a compression pointer or a
            // reserved type; such names are rejected rather than followed.
            if ((len & 0xC0) != 0) return -1;
            off += 1 + len;
        }
        // Also catches a name that runs off the end with no terminator, since off is then at or
        // past q.length; the 4 bytes are QTYPE and QCLASS.
        if (off + 4 > q.length) return -1;
        return off + 4;
    }

    public static JSONObject loadInbox(Context ctx) {
        // A missing, unreadable or malformed file yields a fresh object with an empty items array.
        synchronized (LOCK) {
            try {
                File f = new File(ctx.getFilesDir(), "inbox.json");
                String raw = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                return new JSONObject(raw);
            } catch (Exception e) {
                try {
                    return new JSONObject().put("items", new JSONArray());
                } catch (Exception ex) {
                    return new JSONObject();
                }
            }
        }
    }

    /**
     * Takes no lock itself; markSent calls it while holding LOCK.
     */
    public static void saveInbox(Context ctx, JSONObject inbox) throws IOException {
        // Writing to a temporary file and then renaming it over inbox.json means readers see
        // either the old or the new complete content.
        File tmp = new File(ctx.getFilesDir(), "inbox.json.tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            os.write(inbox.toString().getBytes(StandardCharsets.UTF_8));
        }
        File dst = new File(ctx.getFilesDir(), "inbox.json");
        tmp.renameTo(dst);
    }

    // 업데이트·제보 서버 주소. 설정(server_url)이 없으면 기본 주소를 쓴다.
    public static String serverUrl(Context ctx) {
        return DnsVpnService.prefs(ctx).getString("server_url", "https://updates.example/strm-assist/");
    }

    public static byte[] downloadBytes(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", "avln-android-strm-assist");
        // Any status other than 200 fails the download before the body is read.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] tmp = new byte[65536];
            int n;
            // The size check runs after each chunk, so the download aborts as soon as more than 16
            // MiB (16,777,216 bytes) has arrived.
            while ((n = in.read(tmp)) > 0) {
                out.write(tmp, 0, n);
                if (out.size() > 16 * 1024 * 1024) throw new IllegalStateException("list too large");
            }
            return out.toByteArray();
        }
    }

    public static JSONObject fetchManifest(Context ctx) throws IOException, JSONException {
        // The time is recorded before the download, so a failed attempt still counts as a check.
        DnsVpnService.prefs(ctx).edit().putLong("last_check", System.currentTimeMillis()).apply();
        byte[] body = downloadBytes(serverUrl(ctx) + "lists/manifest.json");
        return new JSONObject(new String(body, "UTF-8"));
    }

    public static boolean syncLists(Context ctx, JSONObject manifest) throws IOException, NoSuchAlgorithmException, JSONException {
        int serverVersion = manifest.getInt("version");
        // Only equality is tested, so any differing server version, higher or lower, triggers a
        // full sync.
        if (serverVersion == DnsVpnService.prefs(ctx).getInt("list_version", 0)) return false;

        JSONObject files = manifest.getJSONObject("files");
        File listDir = new File(ctx.getFilesDir(), "lists");
        File stage = new File(listDir, ".incoming");
        // Leftovers from an earlier aborted sync are cleared, so only files from this manifest get
        // promoted.
        stage.mkdirs();
        File[] stale = stage.listFiles();
        if (stale != null) for (File f : stale) f.delete();

        Iterator<String> it = files.keys();
        while (it.hasNext()) {
            String name = it.next();
            boolean known = false;
            // Names not in LIST_FILES are skipped, so the manifest decides which list files update
            // but cannot add new names.
            for (String f : DomainLists.LIST_FILES) {
                if (f.equals(name)) {
                    known = true;
                    break;
                }
            }
            if (!known) continue;
            byte[] body = downloadBytes(serverUrl(ctx) + "lists/" + name);
            StringBuilder hex = new StringBuilder();
            // Hex-encodes the SHA-256 digest as two lowercase digits per byte (e.g. 0x0a becomes
            // 0a); the manifest value may use either case.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) hex.append(String.format("%02x", b));
            String expected = files.getString(name);
            if (!hex.toString().equalsIgnoreCase(expected)) {
                Log.w("AvlnStrmAssist", "list sha256 mismatch: " + name);
                // Returns before anything is moved or list_version is written, so the current
                // lists stay in use and the next check tries again.
                return false;
            }
            try (FileOutputStream os = new FileOutputStream(new File(stage, name))) {
                os.write(body);
            }
        }
        // Runs only after every listed file has passed its hash check; each staged file takes the
        // name that loadList reads in preference to the bundled asset.
        for (File f : stage.listFiles()) f.renameTo(new File(listDir, f.getName()));
        // Written last, so a version is recorded only for lists that were actually promoted.
        DnsVpnService.prefs(ctx).edit().putInt("list_version", serverVersion).apply();
        Log.i("AvlnStrmAssist", "lists updated to v" + serverVersion);
        return true;
    }

    // 업데이트 확인(목록 + 앱 새 버전). 네트워크라 메인 스레드를 막지 않게 백그라운드에서 호출할 것.
    public static String checkForUpdates(Context ctx) {
        // Result on success: ok, updated and version, plus appLatest and appUrl when the
        // manifest's app versionCode exceeds the installed one.
        JSONObject result = new JSONObject();
        try {
            JSONObject manifest = fetchManifest(ctx);
            boolean reloaded = syncLists(ctx, manifest);
            // The service is told to reload only when files were actually replaced and it is
            // running.
            if (reloaded && DnsVpnService.running) {
                ctx.startService(new Intent(ctx, DnsVpnService.class).setAction("net.zenvabex.strmassist.RELOAD"));
            }
            result.put("ok", true).put("updated", reloaded)
                    .put("version", DnsVpnService.prefs(ctx).getInt("list_version", 0));
            JSONObject app = manifest.optJSONObject("app");
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            long curCode = pi.getLongVersionCode();
            // A missing versionCode reads as 0, so it never exceeds the installed code.
            if (app != null && app.optLong("versionCode") > curCode) {
                result.put("appLatest", app.optString("versionName")).put("appUrl", app.optString("url"));
            }
        } catch (Exception e) {
            try {
                result.put("ok", false).put("message", "업데이트 서버에 연결하지 못했어요 (준비 중)");
            } catch (Exception ex) { }
        }
        return result.toString();
    }

    // 아직 보내지 않은 inbox 항목을 서버로 보내고 결과 메시지를 돌려준다.
    public static String reportInbox(Context ctx) {
        try {
            JSONObject inbox = loadInbox(ctx);
            JSONArray items = inbox.getJSONArray("items");
            JSONArray unsent = new JSONArray();
            HashSet<String> unsentIds = new HashSet<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                if (it.optBoolean("sent")) continue;
                // The item is copied through toString, so removing sent changes only the copy that
                // goes to the server.
                JSONObject o = new JSONObject(it.toString());
                o.remove("sent");
                unsent.put(o);
                unsentIds.add(it.optString("id"));
            }
            // With nothing unsent, no request is made.
            if (unsentIds.isEmpty()) return "보낼 항목이 없어요";

            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            JSONObject body = new JSONObject();
            body.put("app_version", pi.versionName);
            body.put("items", unsent);

            // The request posts {app_version, items} as UTF-8 JSON.
            HttpURLConnection c = (HttpURLConnection) new URL(serverUrl(ctx) + "report").openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("User-Agent", "avln-android-strm-assist");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            c.disconnect();
            // Any reply other than 200 leaves the items unsent; 404 gets its own message, and
            // other codes show their status.
            if (code != HttpURLConnection.HTTP_OK) {
                return (code == HttpURLConnection.HTTP_NOT_FOUND) ? "서버가 아직 준비 중이에요. 항목은 그대로 보관할게요" : "보내지 못했어요 (HTTP " + code + ")";
            }
            // Only the ids collected above are flagged, so items added during the request remain
            // unsent.
            markSent(ctx, unsentIds);
            return unsentIds.size() + "건을 보냈어요. 고마워요!";
        } catch (Exception e) {
            // Network and JSON errors both end here without changing the inbox.
            return "연결하지 못했어요. 잠시 뒤 다시 시도해 주세요";
        }
    }
}
