/*
 * Stand-in for the phone's VPN device, which Robolectric does not have. Its shadows (registered in
 * src/test/resources/robolectric.properties) take what the app's VpnService.Builder asks for,
 * and establish() hands the service a ParcelFileDescriptor over a connected UDP socket on this
 * machine: one datagram is one IP packet, both ways. protect() lets sockets pass, and
 * getConnectionOwnerUid() names the app that sent a query through query(). query() plays the
 * other apps: it sends a DNS query into the tunnel as an installed app, when the tunnel's scope
 * takes that app in, and reads the answer that comes back.
 */
package net.zenvabex.strmassist.stubs;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowVpnService;

public final class VpnDevice {

    /** The tunnel that the service holds now, or null. */
    public static volatile VpnDevice current;
    /** Source port of a query sent by query() -> uid of the app that sent it. */
    static final Map<Integer, Integer> owners = new ConcurrentHashMap<>();

    final String address, dnsServer;
    final List<String> allowed, disallowed;
    final DatagramChannel serviceSide;
    final DatagramSocket phoneSide;
    public volatile boolean closed;

    VpnDevice(ShadowBuilder config) throws IOException {
        address = config.address;
        dnsServer = config.dnsServer;
        allowed = config.allowed;
        disallowed = config.disallowed;
        phoneSide = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        serviceSide = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        serviceSide.connect(phoneSide.getLocalSocketAddress());
        phoneSide.connect(serviceSide.getLocalAddress());
    }

    ParcelFileDescriptor open() throws ReflectiveOperationException {
        Method getFD = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD");
        getFD.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) getFD.invoke(serviceSide)) {
            @Override
            public void close() throws IOException {
                // Closing the tunnel ends a read that waits on it: an empty datagram wakes it.
                if (closed) return;
                closed = true;
                phoneSide.send(new DatagramPacket(new byte[0], 0));
                serviceSide.close();
                phoneSide.close();
                if (current == VpnDevice.this) current = null;
            }
        };
    }

    boolean routes(String pkg) {
        return allowed.isEmpty() ? !disallowed.contains(pkg) : allowed.contains(pkg);
    }

    /**
     * Sends an A query for domain from the app pkg through the tunnel and returns the answer as
     * text: the rcode and the addresses, or why the query did not go through the VPN.
     */
    public static String query(String pkg, String domain) throws Exception {
        VpnDevice dev = current;
        if (dev == null) return "no VPN: the query does not pass the filter";
        if (!dev.routes(pkg)) return "outside the VPN's scope: the query does not pass the filter";
        int uid = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0).uid;
        int port = 40000 + owners.size();
        owners.put(port, uid);
        byte[] dns = Dns.query((short) port, domain);
        byte[] ip = new byte[28 + dns.length];
        ip[0] = 0x45;
        ip[2] = (byte) (ip.length >> 8);
        ip[3] = (byte) ip.length;
        ip[8] = 64;
        ip[9] = 17;
        System.arraycopy(InetAddress.getByName(dev.address).getAddress(), 0, ip, 12, 4);
        System.arraycopy(InetAddress.getByName(dev.dnsServer).getAddress(), 0, ip, 16, 4);
        ip[20] = (byte) (port >> 8);
        ip[21] = (byte) port;
        ip[23] = 53;
        ip[24] = (byte) ((8 + dns.length) >> 8);
        ip[25] = (byte) (8 + dns.length);
        System.arraycopy(dns, 0, ip, 28, dns.length);
        dev.phoneSide.send(new DatagramPacket(ip, ip.length));
        dev.phoneSide.setSoTimeout(8000);
        DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
        try {
            do dev.phoneSide.receive(in);
            while (in.getLength() < 28 || (((in.getData()[22] & 0xFF) << 8) | (in.getData()[23] & 0xFF)) != port);
        } catch (SocketTimeoutException e) {
            return "no answer";
        }
        byte[] reply = java.util.Arrays.copyOfRange(in.getData(), 28, in.getLength());
        return Dns.describe(reply);
    }

    @Implements(VpnService.class)
    public static class ShadowVpn extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject VpnService.Builder real;
        String address, dnsServer;
        final List<String> allowed = new ArrayList<>(), disallowed = new ArrayList<>();

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            this.address = address;
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            dnsServer = address;
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String pkg) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
            allowed.add(pkg);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String pkg) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
            disallowed.add(pkg);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // Like the system: no tunnel before the user has consented (VpnService.prepare).
            if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
            VpnDevice dev = new VpnDevice(this);
            ParcelFileDescriptor pfd = dev.open();
            current = dev;
            return pfd;
        }
    }

    @Implements(ConnectivityManager.class)
    public static class ShadowConnectivity extends ShadowConnectivityManager {
        @Implementation
        protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
            Integer uid = owners.get(local.getPort());
            return uid == null ? -1 : uid;
        }
    }
}
