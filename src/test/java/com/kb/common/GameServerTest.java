/*
 * Exercises the TCP link between NativeManager and a game server over loopback sockets. It covers
 * connecting, sending packets, cutting the incoming byte stream into packets by the length in
 * their header, handing each packet to the core, and the reports sent on failure. Packets have an
 * eight-byte header and carry their total length in bytes 4 to 7, low byte first. Repeated failed
 * connects end in NetServerUnavailable or NetServerUseUnsecureConnection. A first failure starts
 * HTTP checks of public addresses that can switch the link to a proxy, and a lost network is
 * reported as InternetUnavailable.
 */
package com.kb.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.kb.mobfree.GameTestCase;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class GameServerTest extends GameTestCase {
    private final NativeManager manager = NativeManager.Instance;

    @Test
    public void packetsGoToTheServerAndItsPacketsReachTheCore() throws Exception {
        startCore();
        try (GameServer server = new GameServer()) {
            assertTrue(manager.isInternetAvailable());
            // Connects to the in-process server's port; the core must hear NetConnected before the
            // link counts as connected.
            manager.connect("localhost", server.getPort(), false);
            await("NetConnected", 1);
            assertTrue(manager.isConnected());

            byte[] packet = packet(16, 7);
            manager.sendNetworkPacket(packet);

            ShadowNative.Call received = await("NetReceivePacket", 1).get(0);
            // The packet that reaches the core matches the one sent, and its second argument is
            // its length, 16.
            assertArrayEquals(packet, (byte[]) received.args[0]);
            assertEquals(16, received.args[1]);

            // Left while waiting for the server's next packet: no failure is reported.
            Thread.sleep(100);
            manager.disconnect();
            eventually(() -> !manager.isConnected());
            // The pause gives any late failure report time to show up before the check.
            Thread.sleep(200);
            drainCoreCalls();
            assertTrue(ShadowNative.calls("NetConnectFailed").isEmpty());
        }
    }

    @Test
    public void packetsAreCutByTheirLengthAcrossAndWithinReads() throws Exception {
        startCore();
        byte[] first = packet(20, 1);
        byte[] second = packet(9, 2);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            manager.connect("localhost", server.getLocalPort(), false);
            try (Socket client = server.accept()) {
                OutputStream out = client.getOutputStream();
                // The first write stops at six bytes, inside the header: the reader gets the
                // length's two low bytes but not the whole header, and must wait for more.
                out.write(first, 0, 6);
                out.flush();
                Thread.sleep(200);
                // The rest holds the first packet's remaining 14 bytes and all 9 bytes of the
                // second, so a single read can carry the end of one packet and the whole of the
                // next.
                byte[] rest = new byte[first.length - 6 + second.length];
                System.arraycopy(first, 6, rest, 0, first.length - 6);
                System.arraycopy(second, 0, rest, first.length - 6, second.length);
                out.write(rest);
                out.flush();

                List<ShadowNative.Call> packets = await("NetReceivePacket", 2);
                assertArrayEquals(first, (byte[]) packets.get(0).args[0]);
                assertArrayEquals(second, (byte[]) packets.get(1).args[0]);

                // A length under the header's eight bytes drops the connection.
                byte[] invalid = new byte[8];
                // Only byte 4 is set, so this packet claims a total length of 4.
                invalid[4] = 4;
                out.write(invalid);
                out.flush();
                await("NetConnectFailed", 1);
                eventually(() -> !manager.isConnected());
            }
        }
    }

    @Test
    public void theThirdFailedConnectMakesTheServerUnavailableOrAsksForAnUnsecureConnection() throws Exception {
        startCore();
        // A loopback port whose socket is already closed, so every connect to it fails.
        int closedPort = closedPort();

        // The core tries again each time it is told of the failure.
        manager.connect("localhost", closedPort, false);
        await("NetConnectFailed", 1);
        manager.connect("localhost", closedPort, false);
        List<ShadowNative.Call> failures = await("NetConnectFailed", 2);
        manager.connect("localhost", closedPort, false);
        await("NetServerUnavailable", 1);
        assertEquals(2, ShadowNative.calls("NetConnectFailed").size());
        // The first failure reports true and the second false; the third attempt brings
        // NetServerUnavailable in place of a third NetConnectFailed.
        assertArrayEquals(new Object[] {true}, failures.get(0).args);
        assertArrayEquals(new Object[] {false}, failures.get(1).args);

        // With the third argument true, two more failures raise the NetConnectFailed count to 3
        // and then 4, and the third attempt asks for an unsecure connection without a second
        // NetServerUnavailable.
        manager.connect("localhost", closedPort, true);
        await("NetConnectFailed", 3);
        manager.connect("localhost", closedPort, true);
        await("NetConnectFailed", 4);
        manager.connect("localhost", closedPort, true);
        await("NetServerUseUnsecureConnection", 1);
        assertEquals(1, ShadowNative.calls("NetServerUnavailable").size());
    }

    @Test
    public void aFirstFailedConnectChecksThePublicAddressAndOnlyTheSecondAnswering() throws Exception {
        startCore();
        manager.connect("localhost", closedPort(), false);
        await("NetConnectFailed", 1);
        // The first failure logs an HTTPClient request to the first public address; no proxy is in
        // use yet.
        assertTrue(ShadowLog.getLogsForTag("HTTPClient").stream().anyMatch(log -> log.msg.contains("https://resources.example/")));
        assertFalse(manager.isProxyUsed());

        // The addresses are not reachable here: their answers are fed through HTTPClient.
        HTTPClient.getInstance().requestFailed(answer("TestHost1", null), 503);
        assertTrue(ShadowLog.getLogsForTag("HTTPClient").stream().anyMatch(log -> log.msg.contains("https://storage.yandexcloud.net/")));
        // The second address answering OK is what switches the core to the proxy through UseProxy.
        HTTPClient.getInstance().requestCompleted(answer("TestHost2", "OK"));

        await("UseProxy", 1);
        assertTrue(manager.isProxyUsed());
    }

    @Test
    public void aLostNetworkIsReported() throws Exception {
        startCore();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);

        // Every registered network callback hears the loss, and the shadow then reports no active
        // network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onLost(connectivity.getActiveNetwork());
        shadowOf(connectivity).setActiveNetworkInfo(null);

        await("InternetUnavailable", 1);
        assertFalse(manager.isInternetAvailable());
    }

    /** A packet of the given length: the length in bytes 4..7, low byte first, then a fill. */
    private static byte[] packet(int length, int fill) {
        // Example: packet(20, 1) is 20 bytes, with byte 4 set to 20, byte 5 to 0 and bytes 8 to 19
        // set to 1. Bytes 6 and 7 stay zero, so lengths above 65535 are not encoded whole.
        byte[] packet = new byte[length];
        for (int i = 8; i < length; i++)
            packet[i] = (byte) fill;
        packet[4] = (byte) length;
        packet[5] = (byte) (length >> 8);
        return packet;
    }

    /**
     * Returns the port of a loopback server socket that is closed on return, so nothing listens
     * there when the test connects.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** A public-address check's request as its answer comes back. */
    private static HTTPClient.BaseRequest answer(String host, String body) {
        // The empty run fetches nothing; the test hands the request straight to HTTPClient's
        // completion calls. file carries the host name, TCPClient is the callback, and a null body
        // leaves no response data, as for a failed request.
        HTTPClient.BaseRequest request = new HTTPClient.BaseRequest() {
            @Override
            public void run() {
            }
        };
        request.file = host;
        request.callback = TCPClient.getInstance();
        if (body != null) {
            request.responseData = body.getBytes(StandardCharsets.UTF_8);
            request.responseLength = request.responseData.length;
        }
        return request;
    }
}
