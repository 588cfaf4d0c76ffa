/*
 * Tests 003's Client against a loopback ServerSocket, with a context that scans
 * HexClientExample.PACKAGES and adds a RecordingMsgProcessor under the name msgProcessor before
 * refresh. Before each test, device "0001" is connected and the test waits until
 * isConnected("TESTT0001") is true, the key being the device type "TESTT" plus the gnssCode. The
 * tests check that hex strings are written raw, that inbound bytes arrive as message "999" with a
 * hexMsg param, and that a downlink "999" closes the channel.
 */
package com.valdanix.netty.hex.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.ncs.MsgSender;
import com.valdanix.ncs.dto.SupAddress;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ClientTest {

    /** MsgProcessor that also keeps what it was handed. */
    static class RecordingMsgProcessor extends MsgProcessor {
        /**
         * A thread-safe queue, so the test thread can poll with a timeout for messages handed over
         * from the channel's thread.
         */
        final BlockingQueue<IMsg> processed = new LinkedBlockingQueue<>();

        @Override
        public boolean processInboundMsg(IMsg msg) {
            processed.add(msg);
            // Still delegates, so recording does not change what normal processing does.
            return super.processInboundMsg(msg);
        }
    }

    /**
     * Built empty so that a bean can be registered between scan and refresh; refresh has to come
     * last.
     */
    private final AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
    private ServerSocket server;
    private Socket peer;
    private Client client;

    @BeforeEach
    void connect() throws Exception {
        ctx.scan(HexClientExample.PACKAGES);
        ctx.registerBean("msgProcessor", RecordingMsgProcessor.class);
        ctx.refresh();
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        client = ctx.getBean(Client.class);
        client.connect(new SupAddress("0001", "127.0.0.1", server.getLocalPort()));
        // Blocks for up to the 5 s set above, until the client's connection arrives.
        peer = server.accept();
        peer.setSoTimeout(5000);
        // Waits up to 250 × 20 ms without asserting; each test asserts what it needs.
        for (int i = 0; i < 250 && !client.isConnected("TESTT0001"); i++) {
            Thread.sleep(20);
        }
    }

    @AfterEach
    void close() throws Exception {
        ctx.close();
        peer.close();
        server.close();
    }

    @Test
    void connectCachesTheChannelUnderTheGnssCode() {
        assertTrue(client.isConnected("TESTT0001"));
        assertFalse(client.isConnected("TESTT0002"));
    }

    @Test
    void sendMsgWritesExactlyTheHexBytes() throws Exception {
        assertTrue(client.sendMsg("0001", "0A0BFF"));
        // "0A0BFF" is three bytes, and readNBytes(3) blocks until all three arrive or the 5 s
        // socket timeout ends the read.
        assertArrayEquals(new byte[] { 0x0A, 0x0B, (byte) 0xFF }, peer.getInputStream().readNBytes(3));
        // No channel is cached for "0002", so sendMsg returns false.
        assertFalse(client.sendMsg("0002", "01"));
    }

    @Test
    void bytesFromTheServerReachMsgProcessorAsMessage999() throws Exception {
        // The two raw bytes should come back as the hexMsg "01AB", with the source set to the
        // connected device's type and gnssCode.
        peer.getOutputStream().write(new byte[] { 0x01, (byte) 0xAB });
        DeviceMsg msg = (DeviceMsg) ctx.getBean(RecordingMsgProcessor.class).processed.poll(5, TimeUnit.SECONDS);
        assertEquals("999", msg.getMsgCode());
        assertEquals("01AB", msg.getParams().get("hexMsg"));
        assertEquals("TESTT", msg.getSourceDeviceType());
        assertEquals("0001", msg.getSourceDeviceId());
    }

    @Test
    void downlink999ClosesTheDevicesChannel() throws Exception {
        DeviceMsg close = DeviceMsg.newMsgToCloud("999");
        close.setTargetDevice("TESTT", "0001");
        assertTrue(ctx.getBean(MsgSender.class).sendMsg(close));
        // A read of -1 means end of stream: the client closed its end of the connection.
        assertEquals(-1, peer.getInputStream().read());
        // Removal from the cache follows the close asynchronously, so the test polls before
        // asserting.
        for (int i = 0; i < 250 && client.isConnected("TESTT0001"); i++) {
            Thread.sleep(20);
        }
        assertFalse(client.isConnected("TESTT0001"));
    }
}
