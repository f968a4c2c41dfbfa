/*
 * Loads four domain sets from synced list files or bundled assets and classifies a domain by
 * matching it, and each of its parent domains, against those sets in a fixed order.
 */
package net.zenvabex.strmassist;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public final class DomainLists {

    // 내려받은 목록(files/lists)과 번들 assets 모두 이 파일 이름을 쓴다(assets는 .b 접미사가 붙을 수 있음).
    public static final String[] LIST_FILES = {"protect.txt", "block-custom.txt", "allow.txt", "block-public.txt"};

    // .b 자산을 푸는 XOR 키
    public static final byte[] XOR_KEY = {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };

    /**
     * classify reads these without a lock, and volatile makes a newly assigned set visible to it;
     * all four must be non-null before classify runs, since matchesDomain calls isEmpty on them.
     */
    public volatile HashSet<String> protectSet;
    public volatile HashSet<String> blockCustomSet;
    public volatile HashSet<String> allowSet;
    public volatile HashSet<String> blockPublicSet;
    public volatile boolean blockPublicEnabled;

    public static HashSet<String> loadList(Context ctx, String fileName) {
        HashSet<String> out = new HashSet<>();
        // A synced copy in files/lists takes precedence over the bundled asset.
        File localCopy = new File(new File(ctx.getFilesDir(), "lists"), fileName);
        // If no source can be opened, the exception is caught below and the set comes back empty.
        try (InputStream is = openListStream(ctx, localCopy, fileName);
             BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 65536)) {
            for (;;) {
                String line = r.readLine();
                if (line == null) break;
                String d = line.trim().toLowerCase();
                if (d.isEmpty() || d.startsWith("#")) continue;
                // Keeps names with a dot after the first character and at most 253 characters: "
                // Ads.Example.COM" becomes ads.example.com, while localhost and .example.com are
                // dropped.
                if (d.indexOf('.') <= 0 || d.length() > 253) continue;
                out.add(d);
            }
        } catch (Exception e) {
            // 읽기에 실패하면 그때까지 읽은 항목만 쓴다
        }
        return out;
    }

    /**
     * Tries the synced file, then the plain asset, then the .b asset; a missing .b asset throws.
     */
    public static InputStream openListStream(Context ctx, File localCopy, String assetName) throws IOException {
        if (localCopy.exists()) return new FileInputStream(localCopy);
        try {
            return ctx.getAssets().open(assetName);
        } catch (IOException plain) {
        }
        // 평문 자산이 없으면 XOR로 감싼 gzip 자산(.b)을 풀어서 쓴다
        InputStream raw = ctx.getAssets().open(assetName + ".b");
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        // key counts bytes across reads, so each byte is XORed with the key byte for its position
        // in the whole stream, not in the buffer.
        int n, key = 0;
        while ((n = raw.read(buf)) > 0) {
            for (int i = 0; i < n; i++) buf[i] ^= XOR_KEY[(key++) % XOR_KEY.length];
            decoded.write(buf, 0, n);
        }
        raw.close();
        // The whole asset is decoded into memory before decompression starts.
        return new GZIPInputStream(new ByteArrayInputStream(decoded.toByteArray()));
    }

    // protect 또는 해당 없음: 1, block-custom: 2, block-public(켜져 있고 allow에 없을 때): 3
    public final int classify(String domain) {
        // Protect wins over everything, then block-custom; block-public needs the flag on and no
        // allow match, so a domain in both protect and block-custom returns 1.
        if (matchesDomain(domain, protectSet)) return 1;
        if (matchesDomain(domain, blockCustomSet)) return 2;
        if (blockPublicEnabled && !matchesDomain(domain, allowSet) && matchesDomain(domain, blockPublicSet))
            return 3;
        return 1;
    }

    public static boolean matchesDomain(String domain, Set<String> set) {
        if (set.isEmpty()) return false;
        String name = domain;
        // Drops one leading label per step, so a.b.example.com is tried as b.example.com,
        // example.com and then com; an entry therefore covers all of its subdomains.
        while (!set.contains(name)) {
            int i = name.indexOf('.');
            if (i < 0) return false;
            name = name.substring(i + 1);
        }
        return true;
    }
}
