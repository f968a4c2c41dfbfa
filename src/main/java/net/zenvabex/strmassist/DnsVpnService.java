/*
 * The DNS filter. It sets up a tunnel with one private address and a private DNS server address
 * routed into it, for the installed streaming apps (scope "stream") or every app but this one
 * ("all"). Each DNS query read from the tunnel is logged with the app that sent it; a domain that
 * the lists block gets a refusing answer and a line in blocked.log, any other is forwarded to the
 * upstream resolver over a protected socket and its answer goes back into the tunnel. Intents with
 * the STOP, RELOAD and RESTART actions end it, reload the lists and the public switch, or build a
 * new tunnel for a new scope; any other start sets it going and checks for list updates.
 */
package net.zenvabex.strmassist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DnsVpnService extends VpnService implements Runnable {

    public static volatile boolean running, listsReady, alwaysOn, lockdown;

    static final String TUN_ADDRESS = "10.111.222.1", DNS_ADDRESS = "10.111.222.2";
    static final long MAX_LOG_BYTES = 1024 * 1024;

    public final DomainLists lists = new DomainLists();
    public volatile ParcelFileDescriptor tunnel;

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String scope(Context ctx) {
        return prefs(ctx).getString("scope", "stream");
    }

    // 서비스가 시작될 때 백그라운드에서 목록 업데이트를 확인한다.
    public static void runListUpdate(DnsVpnService service) {
        Log.i("AvlnStrmAssist", "list update: " + AssistCore.checkForUpdates(service));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("net.zenvabex.strmassist.STOP".equals(action)) {
            stopTunnel();
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("net.zenvabex.strmassist.RELOAD".equals(action)) {
            loadLists();
        } else if ("net.zenvabex.strmassist.RESTART".equals(action)) {
            if (running) {
                stopTunnel();
                startTunnel();
            }
        } else if (!running) {
            loadLists();
            startTunnel();
            new Thread(new MainActivityAction(this, 3), "avln-update").start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopTunnel();
        super.onDestroy();
    }

    public void loadLists() {
        lists.protectSet = DomainLists.loadList(this, "protect.txt");
        lists.blockCustomSet = DomainLists.loadList(this, "block-custom.txt");
        lists.allowSet = DomainLists.loadList(this, "allow.txt");
        lists.blockPublicSet = DomainLists.loadList(this, "block-public.txt");
        lists.blockPublicEnabled = prefs(this).getBoolean("public_list", true);
        listsReady = true;
    }

    private void startTunnel() {
        Builder b = new Builder().setSession("strm-assist").setBlocking(true)
                .addAddress(TUN_ADDRESS, 32).addDnsServer(DNS_ADDRESS).addRoute(DNS_ADDRESS, 32);
        try {
            if ("all".equals(scope(this))) b.addDisallowedApplication(getPackageName());
            else for (String pkg : AssistCore.STREAMING_PACKAGES) {
                try {
                    b.addAllowedApplication(pkg);
                } catch (PackageManager.NameNotFoundException notInstalled) {
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        tunnel = b.establish();
        // establish()는 VPN 동의가 없으면 null을 돌려준다.
        if (tunnel == null) {
            Log.w("AvlnStrmAssist", "vpn not prepared");
            stopSelf();
            return;
        }
        running = true;
        alwaysOn = isAlwaysOn();
        lockdown = isLockdownEnabled();
        new Thread(this, "avln-dns").start();
    }

    private void stopTunnel() {
        running = false;
        ParcelFileDescriptor t = tunnel;
        tunnel = null;
        if (t != null) try {
            t.close();
        } catch (IOException ignored) {
        }
    }

    /** Reads IP packets from the tunnel until it is closed or replaced. */
    @Override
    public void run() {
        ParcelFileDescriptor tun = tunnel;
        if (tun == null) return;
        FileInputStream in = new FileInputStream(tun.getFileDescriptor());
        FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
        LogFiles logs = new LogFiles(this);
        byte[] buf = new byte[32767];
        try {
            int n;
            while (tunnel == tun && (n = in.read(buf)) >= 0) {
                if (n > 0) handlePacket(Arrays.copyOf(buf, n), out, logs);
            }
        } catch (IOException e) {
            // 터널이 닫히면 읽기가 끝난다
        }
    }

    private void handlePacket(byte[] p, FileOutputStream out, LogFiles logs) {
        // IPv4 UDP packets to port 53 only.
        if (p.length < 28 || (p[0] >> 4) != 4 || p[9] != 17) return;
        int ihl = (p[0] & 0x0F) * 4;
        if (p.length < ihl + 8 || (((p[ihl + 2] & 0xFF) << 8) | (p[ihl + 3] & 0xFF)) != 53) return;
        int srcPort = ((p[ihl] & 0xFF) << 8) | (p[ihl + 1] & 0xFF);
        byte[] src = Arrays.copyOfRange(p, 12, 16), dst = Arrays.copyOfRange(p, 16, 20);
        byte[] query = Arrays.copyOfRange(p, ihl + 8, p.length);
        int end = AssistCore.parseDnsQuestionEnd(query);
        if (end < 0) return;
        StringBuilder name = new StringBuilder();
        for (int off = 12; query[off] != 0; off += 1 + (query[off] & 0xFF)) {
            if (name.length() > 0) name.append('.');
            name.append(new String(query, off + 1, query[off] & 0xFF, StandardCharsets.US_ASCII));
        }
        String domain = name.toString().toLowerCase();
        String app = "?";
        try {
            int uid = getSystemService(ConnectivityManager.class).getConnectionOwnerUid(OsConstants.IPPROTO_UDP,
                    new InetSocketAddress(InetAddress.getByAddress(src), srcPort),
                    new InetSocketAddress(InetAddress.getByAddress(dst), 53));
            if (uid >= 0) app = BlockStats.resolvePackage(this, String.valueOf(uid));
        } catch (Exception e) {
        }
        LogFiles.appendLine(logs.queriesLog, domain, app, MAX_LOG_BYTES);
        int kind = lists.classify(domain);
        if (kind == 2 || kind == 3) {
            LogFiles.appendLine(logs.blockedLog, domain, app, MAX_LOG_BYTES);
            // REFUSED: the same id and question, QR set, opcode and RD kept, no records.
            byte[] reply = Arrays.copyOf(query, end);
            reply[2] = (byte) (0x80 | (query[2] & 0x79));
            reply[3] = (byte) 0x85;
            reply[4] = 0;
            reply[5] = 1;
            Arrays.fill(reply, 6, 12, (byte) 0);
            send(out, AssistCore.buildUdpPacket(dst, src, srcPort, reply));
            return;
        }
        new Thread(() -> forward(query, dst, src, srcPort, out), "avln-fwd").start();
    }

    private void forward(byte[] query, byte[] dnsAddr, byte[] client, int clientPort, FileOutputStream out) {
        // 상위 DNS 주소는 설정값(host:port)이다.
        String upstream = prefs(this).getString("upstream_dns", "1.1.1.1:53");
        int colon = upstream.lastIndexOf(':');
        try (DatagramSocket s = new DatagramSocket()) {
            protect(s);
            s.setSoTimeout(5000);
            s.send(new DatagramPacket(query, query.length, InetAddress.getByName(upstream.substring(0, colon)),
                    Integer.parseInt(upstream.substring(colon + 1))));
            DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
            s.receive(answer);
            send(out, AssistCore.buildUdpPacket(dnsAddr, client, clientPort,
                    Arrays.copyOf(answer.getData(), answer.getLength())));
        } catch (Exception e) {
            Log.w("AvlnStrmAssist", "upstream dns failed", e);
        }
    }

    private static void send(FileOutputStream out, byte[] packet) {
        synchronized (out) {
            try {
                out.write(packet);
            } catch (IOException e) {
                Log.w("AvlnStrmAssist", "tunnel write failed", e);
            }
        }
    }
}
