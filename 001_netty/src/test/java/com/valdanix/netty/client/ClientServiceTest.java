/*
 * Tests the TCP ClientService from a context built by TcpClientExample.context(), against an
 * EchoServer or a bare ServerSocket on an ephemeral loopback port. In each test the first send to
 * a new sourceId, host and port returns false and starts a connection, and later sends return true
 * once hasActiveChannel does. Replies reach the receiver lambda, which appends "sourceId:" and the
 * bytes to one shared buffer. Connecting and replies complete asynchronously, so the tests poll
 * with await rather than checking right away.
 */
package com.valdanix.netty.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdanix.ncs.bean.ChannelCache;
import com.valdanix.netty.udp.client.MsgReceivedService;
import com.valdanix.stubs.EchoServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Also run by 002 on its own class path, so that 002's classes do the same jobs.
 */
class ClientServiceTest {

    private static final String HOST = "127.0.0.1";

    /**
     * JUnit makes a new test instance for each test method by default, so each test gets its own
     * context, ClientService and channel cache, and close() shuts it down afterwards.
     */
    private final AnnotationConfigApplicationContext ctx = TcpClientExample.context();
    private final ClientService clientService = ctx.getBean(ClientService.class);
    /**
     * Guarded by its own monitor because the receiver writes to it from another thread while
     * received() reads it from the test thread.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final MsgReceivedService receiver = (sourceId, message) -> {
        synchronized (received) {
            // The sourceId prefix lets the assertions check that a reply came back under the
            // sourceId that sent it.
            received.writeBytes((sourceId + ":").getBytes());
            received.writeBytes(message);
        }
    };

    @AfterEach
    void close() {
        ctx.close();
    }

    @Test
    void sendConnectsFirstThenBytesReachTheServerAndRepliesComeBackUnderTheSourceId() throws Exception {
        try (EchoServer server = new EchoServer(0)) {
            int port = server.getPort();
            // The "lost" bytes are dropped. The later check expects exactly "s1:ping", which
            // proves they never reached the echo server.
            assertFalse(clientService.send("s1", HOST, port, "lost".getBytes(), false, receiver));
            await(() -> clientService.hasActiveChannel("s1", HOST, port));
            assertTrue(clientService.send("s1", HOST, port, "ping".getBytes(), false, receiver));
            await(() -> received().equals("s1:ping"));
        }
    }

    @Test
    void dtuLoginGoesOutWhenTheChannelOpens() throws Exception {
        try (EchoServer server = new EchoServer(0)) {
            // The payload is empty and send returns false before the connection exists, so the
            // only bytes the echo server can return are the login the channel wrote when it
            // opened.
            assertFalse(clientService.send("AB", HOST, server.getPort(), new byte[0], true, receiver));
            await(() -> received().equals("AB:" + new String(new byte[] { 't', 'e', 's', 't', 'A', 'B', 0x00, 0x0A,
                    0x15, (byte) 0xBB, (byte) 0xFA, 0x00 }, ISO_8859_1)));
        }
    }

    @Test
    void channelClosedByTheServerLeavesTheCacheAndTheNextSendConnectsAgain() throws Exception {
        // A bare ServerSocket lets the test decide when to accept a connection and when to close
        // it. The 5 s accept timeout makes a missing connection fail the test instead of hanging
        // it.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(HOST))) {
            server.setSoTimeout(5000);
            int port = server.getLocalPort();
            assertFalse(clientService.send("s2", HOST, port, new byte[1], false, receiver));
            Socket first = server.accept();
            await(() -> clientService.hasActiveChannel("s2", HOST, port));
            // Closing the server's side makes the client's channel inactive, which must also
            // remove it from the ChannelCache.
            first.close();
            await(() -> !clientService.hasActiveChannel("s2", HOST, port));
            assertFalse(ctx.getBean(ChannelCache.class).containsKey("s2->" + HOST + ":" + port));
            // Because the old entry is gone, this send starts a new connection and returns false
            // again, and the second accept shows that the connection arrived.
            assertFalse(clientService.send("s2", HOST, port, new byte[1], false, receiver));
            try (Socket second = server.accept()) {
                await(() -> clientService.hasActiveChannel("s2", HOST, port));
            }
        }
    }

    @Test
    void sendsRetriedBeforeTheChannelIsActiveOpenOnlyOneConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(HOST))) {
            server.setSoTimeout(5000);
            int port = server.getLocalPort();
            assertFalse(clientService.send("s3", HOST, port, new byte[1], false, receiver));
            // Its result is ignored. What matters is that a send made while the first connection
            // is still pending does not open another one.
            clientService.send("s3", HOST, port, new byte[1], false, receiver);
            try (Socket only = server.accept()) {
                await(() -> clientService.hasActiveChannel("s3", HOST, port));
                // After the one connection is active, a 500 ms accept that times out shows that no
                // second connection was queued.
                server.setSoTimeout(500);
                assertThrows(SocketTimeoutException.class, server::accept);
            }
        }
    }

    private String received() {
        synchronized (received) {
            // ISO_8859_1 maps each byte to exactly one char, so expected byte sequences compare
            // one to one with the string.
            return received.toString(ISO_8859_1);
        }
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s, then asserts the condition once more, so a
     * timeout shows up as a failed assertion.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
