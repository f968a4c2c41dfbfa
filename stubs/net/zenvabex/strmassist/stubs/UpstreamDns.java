/*
 * Stand-in for the upstream DNS resolver: a UDP server on this machine that answers A queries from
 * a small hosts file (stubs/hosts, "address name" per line) and NXDOMAIN for every other name.
 */
package net.zenvabex.strmassist.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class UpstreamDns implements AutoCloseable {

    final Map<String, byte[]> hosts = new HashMap<>();
    final DatagramSocket socket;

    public UpstreamDns(Path hostsFile) throws IOException {
        for (String line : Files.readAllLines(hostsFile)) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 2 && !f[0].startsWith("#")) hosts.put(f[1].toLowerCase(), InetAddress.getByName(f[0]).getAddress());
        }
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread t = new Thread(this::serve, "upstream-dns");
        t.setDaemon(true);
        t.start();
    }

    /** host:port, the form of the app's upstream_dns setting. */
    public String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    void serve() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] q = Arrays.copyOf(p.getData(), p.getLength());
                int qEnd = Dns.skipName(q, 12) + 4;
                byte[] addr = hosts.get(Dns.name(q, 12));
                boolean typeA = q[qEnd - 4] == 0 && q[qEnd - 3] == 1;
                byte[] r = Arrays.copyOf(q, qEnd + (addr != null && typeA ? 16 : 0));
                r[2] = (byte) (0x80 | (q[2] & 0x01));
                r[3] = (byte) (addr == null ? 0x83 : 0x80);
                Arrays.fill(r, 6, 12, (byte) 0);
                if (addr != null && typeA) {
                    r[7] = 1;
                    // pointer to the question's name, type A, class IN, TTL 60, 4 bytes of address
                    System.arraycopy(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4}, 0, r, qEnd, 12);
                    System.arraycopy(addr, 0, r, qEnd + 12, 4);
                }
                socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (Exception e) {
                // a malformed query gets no answer; a closed socket ends the loop
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
