/*
 * DNS message helpers for the stand-ins (the other apps and the upstream resolver): a query for an
 * A record, the name in a question, and a reply read back as text.
 */
package net.zenvabex.strmassist.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class Dns {

    static byte[] query(short id, String domain) {
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        // id, RD set, one question
        q.writeBytes(new byte[]{(byte) (id >> 8), (byte) id, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : domain.split("\\.")) {
            q.write(label.length());
            q.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
        }
        q.writeBytes(new byte[]{0, 0, 1, 0, 1});
        return q.toByteArray();
    }

    /** The name that starts at off, read up to its zero byte (no compression in questions). */
    static String name(byte[] m, int off) {
        StringBuilder b = new StringBuilder();
        for (; m[off] != 0; off += 1 + m[off]) {
            if (b.length() > 0) b.append('.');
            b.append(new String(m, off + 1, m[off], StandardCharsets.US_ASCII));
        }
        return b.toString().toLowerCase();
    }

    static int skipName(byte[] m, int off) {
        while (m[off] != 0) {
            if ((m[off] & 0xC0) == 0xC0) return off + 2;
            off += 1 + m[off];
        }
        return off + 1;
    }

    static String describe(byte[] r) {
        int rcode = r[3] & 0x0F;
        StringBuilder b = new StringBuilder(rcode == 0 ? "NOERROR" : rcode == 3 ? "NXDOMAIN" : rcode == 5 ? "REFUSED" : "RCODE " + rcode);
        int answers = ((r[6] & 0xFF) << 8) | (r[7] & 0xFF);
        int off = skipName(r, 12) + 4;
        for (int i = 0; i < answers; i++) {
            off = skipName(r, off);
            int type = ((r[off] & 0xFF) << 8) | (r[off + 1] & 0xFF);
            int len = ((r[off + 8] & 0xFF) << 8) | (r[off + 9] & 0xFF);
            off += 10;
            if (type == 1 && len == 4) b.append(' ').append(r[off] & 0xFF).append('.').append(r[off + 1] & 0xFF)
                    .append('.').append(r[off + 2] & 0xFF).append('.').append(r[off + 3] & 0xFF);
            off += len;
        }
        return b.toString();
    }
}
