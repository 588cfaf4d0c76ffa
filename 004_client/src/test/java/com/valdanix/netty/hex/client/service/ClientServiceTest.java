/*
 * Tests 004's ClientService with VehicleClientExample as the Spring configuration, against a
 * loopback ServerSocket, comparing whole frames with hex strings worked out by hand. Each test
 * first calls start with its property overrides and only then uses clientService. Frames are cut
 * from the socket using the length in bytes 4 and 5 of their header. The tests cover the register
 * frame on a new connection, one connection under retries, a code with no packet class, the three
 * data frames, inbound framing, the heartbeat rule, the read-idle close and the downlink "999"
 * close.
 */
package com.valdanix.netty.hex.client.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdanix.common.protocol.ByteUtil;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.ncs.bean.ChannelCache;
import com.valdanix.netty.hex.client.MsgResolver;
import com.valdanix.netty.hex.client.VehicleClientExample;
import com.valdanix.netty.hex.client.cache.DeviceMsgSentTimeCache;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Frames are checked against bytes worked out by hand, CRC-16/MODBUS and CRC-32 included.
 */
class ClientServiceTest {

    /**
     * The device type is taken from the first five characters, "vehic", as the inbound and close
     * tests show.
     */
    private static final String DEVICE = "vehic0A1B2C3D4E5F";
    /**
     * The first frame on every new connection; it is also reused as inbound bytes in the framing
     * test.
     */
    private static final String REGISTER = "030000001D000000000A1B2C3D4E5F00000000303030303030132A664C";
    /**
     * Expected heartbeat frame; it is also written by the peer as an inbound frame.
     */
    private static final String HEARTBEAT = "030000000B0010663A66BD";
    /**
     * A fixed instant, so the time fields of the built frames do not depend on the clock.
     */
    private static final long TIME = new GregorianCalendar(2024, Calendar.JANUARY, 5, 13, 14, 15).getTimeInMillis();

    /**
     * Refreshed in start rather than here, so that each test can add properties before the beans
     * are created.
     */
    private final AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
    private final BlockingQueue<IMsg> received = new LinkedBlockingQueue<>();
    /**
     * The method reference adds each received message to the queue, so tests can poll for it with
     * a timeout.
     */
    private final IMsgRecieveService receiver = received::add;
    private ServerSocket server;
    private ClientService clientService;

    @BeforeEach
    void openServer() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
    }

    @AfterEach
    void close() throws Exception {
        ctx.close();
        server.close();
    }

    /**
     * addFirst gives the test's values precedence over other property sources. This must happen
     * before register and refresh, because the beans read their properties during refresh.
     */
    private void start(Map<String, Object> properties) {
        ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        ctx.register(VehicleClientExample.class);
        ctx.refresh();
        clientService = ctx.getBean(ClientService.class);
    }

    /**
     * The first send connects; the register frame is read off the new connection, then the message's
     * own frame if the channel was active in time for send to write it.
     */
    private Socket connect(String deviceId) throws Exception {
        // The GPS frame follows the register frame only if send returned true, so the flag decides
        // whether a second frame has to be drained.
        boolean sent = clientService.send(deviceId, "127.0.0.1", server.getLocalPort(), VehicleClientExample.gpsMsg(TIME), receiver);
        Socket peer = server.accept();
        peer.setSoTimeout(5000);
        readFrame(peer);
        if (sent) {
            readFrame(peer);
        }
        await(() -> clientService.isConnect(deviceId));
        return peer;
    }

    private static String readFrame(Socket peer) throws Exception {
        InputStream in = peer.getInputStream();
        byte[] head = in.readNBytes(6);
        // Bytes 4 and 5 hold the whole frame length, low byte first, header included. For example,
        // 0x1C and 0x00 give 28, so 22 more bytes are read after the 6-byte header.
        int length = (head[4] & 0xFF) | (head[5] & 0xFF) << 8;
        return ByteUtil.bytesToHexString(head) + ByteUtil.bytesToHexString(in.readNBytes(length - 6));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void firstSendConnectsAndTheRegisterFrameCarriesTheCpuid() throws Exception {
        start(Map.of());
        // The result is ignored, because the register frame comes first whether or not the GPS
        // frame was written.
        clientService.send(DEVICE, "127.0.0.1", server.getLocalPort(), VehicleClientExample.gpsMsg(TIME), receiver);
        try (Socket peer = server.accept()) {
            peer.setSoTimeout(5000);
            assertEquals(REGISTER, readFrame(peer));
        }
    }

    @Test
    void sendsRetriedBeforeTheChannelIsActiveOpenOnlyOneConnection() throws Exception {
        start(Map.of());
        clientService.send(DEVICE, "127.0.0.1", server.getLocalPort(), VehicleClientExample.gpsMsg(TIME), receiver);
        // The second send happens before the channel is active, and must reuse the pending
        // connection rather than open another.
        clientService.send(DEVICE, "127.0.0.1", server.getLocalPort(), VehicleClientExample.gpsMsg(TIME), receiver);
        try (Socket only = server.accept()) {
            await(() -> clientService.isConnect(DEVICE));
            server.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, server::accept);
        }
    }

    @Test
    void codeWithNoPacketClassEncodesToNothing() {
        start(Map.of());
        DeviceMsg msg = VehicleClientExample.rfidMsg(TIME);
        // "77" has no packet class, so msgToBuf returns null instead of a frame.
        msg.setMsgCode("77");
        msg.getParams().put("runningNum", 0);
        assertNull(ctx.getBean(MsgResolver.class).msgToBuf(msg));
    }

    @Test
    void gpsRfidAndHzWeightGoOutAsFrames() throws Exception {
        start(Map.of());
        try (Socket peer = connect(DEVICE)) {
            String host = "127.0.0.1";
            int port = server.getLocalPort();
            // Now that the channel is connected, each send returns true, and each frame is read
            // whole before the next message is sent.
            assertTrue(clientService.send(DEVICE, host, port, VehicleClientExample.gpsMsg(TIME), receiver));
            assertEquals("03000000590033001BE80701050D0E0F08C0782E02E0D7990854EC000089037B0000003C00000000000000000000"
                    + "000000000000000040000000370001030000000000370000000000000000000000000000000000711EDAE5", readFrame(peer));
            assertTrue(clientService.send(DEVICE, host, port, VehicleClientExample.rfidMsg(TIME), receiver));
            assertEquals("030000001C002310E80701050D0E0F000400E2000017000049DB4D9E", readFrame(peer));
            assertTrue(clientService.send(DEVICE, host, port, VehicleClientExample.hzWeightMsg(TIME), receiver));
            assertEquals("0300000040002310E80701050D0E0F000400AA55A55A240105131415DC05F401E803204E000007000000000000"
                    + "00000000000000000000000000954E30CB16E4", readFrame(peer));
        }
    }

    @Test
    void framesFromTheServerAreCutAtTheirLengthAndReachTheReceiveService() throws Exception {
        start(Map.of());
        try (Socket peer = connect(DEVICE)) {
            // Both frames arrive in one write, so the client has to split them by their length
            // fields. Each one must reach the receiver as its own "999" message carrying that
            // frame's hex and the full DEVICE as its source id.
            peer.getOutputStream().write(ByteUtil.hexStringToBytes(HEARTBEAT + REGISTER));
            for (String hex : new String[] { HEARTBEAT, REGISTER }) {
                DeviceMsg msg = (DeviceMsg) received.poll(5, TimeUnit.SECONDS);
                assertEquals("999", msg.getMsgCode());
                assertEquals(hex, msg.getParams().get("hexMsg"));
                assertEquals("vehic", msg.getSourceDeviceType());
                assertEquals(DEVICE, msg.getSourceDeviceId());
            }
        }
    }

    @Test
    void heartbeatGoesOnlyToDevicesThatSentWithinTwoHours() throws Exception {
        // The heartbeat job runs every 200 ms here.
        start(Map.of("ytj.trans.heartbeat.job.cron", "200"));
        String quiet = "vehic0A1B2C3D4E60";
        DeviceMsgSentTimeCache sentTimes = ctx.getBean(DeviceMsgSentTimeCache.class);
        try (Socket active = connect(DEVICE); Socket idle = connect(quiet)) {
            // 3 × 60 × 60 × 1000 = 10,800,000 ms ago, older than two hours, so the quiet device
            // should get no heartbeat.
            long old = System.currentTimeMillis() - 3 * 60 * 60 * 1000;
            sentTimes.put(quiet, old);
            assertTrue(clientService.send(DEVICE, "127.0.0.1", server.getLocalPort(), VehicleClientExample.gpsMsg(TIME), receiver));
            // each heartbeat sent refreshes the device's sent time; by the third refresh of the active
            // one, a whole round has run since the quiet one was marked
            for (int beat = 0; beat < 3; beat++) {
                long before = System.currentTimeMillis();
                // Each round waits until DEVICE's sent time moves past the moment captured before
                // it, which means a new heartbeat went out.
                await(() -> sentTimes.getAll().get(DEVICE) > before);
            }
            // The quiet device's time is unchanged, so no heartbeat was sent to it.
            assertEquals(old, sentTimes.getAll().get(quiet));
            String frame;
            // Other frames may come before the heartbeat on the active socket. They are skipped,
            // and readFrame's 5 s timeout fails the test if no heartbeat arrives.
            do {
                frame = readFrame(active);
            } while (!frame.equals(HEARTBEAT));
        }
    }

    @Test
    void channelWithNothingReadIsClosedAndLeavesTheCache() throws Exception {
        // With a read-idle setting of 1 and a peer that never writes, the client should close the
        // channel on its own.
        start(Map.of("readIdleTime", "1"));
        try (Socket peer = connect(DEVICE)) {
            // End of stream means the client closed its side.
            assertEquals(-1, peer.getInputStream().read());
            await(() -> !ctx.getBean(ChannelCache.class).containsKey(DEVICE));
            assertFalse(clientService.isConnect(DEVICE));
        }
    }

    @Test
    void downlink999ClosesTheDevicesChannel() throws Exception {
        start(Map.of());
        try (Socket peer = connect(DEVICE)) {
            DeviceMsg close = new DeviceMsg();
            close.setMsgCode("999");
            // Addressed to this device by type "vehic" and the rest of DEVICE, so the send closes
            // this device's channel.
            close.setTargetDevice("vehic", DEVICE.substring(5));
            assertTrue(clientService.send(DEVICE, "127.0.0.1", server.getLocalPort(), close, receiver));
            assertEquals(-1, peer.getInputStream().read());
            await(() -> !clientService.isConnect(DEVICE));
        }
    }
}
