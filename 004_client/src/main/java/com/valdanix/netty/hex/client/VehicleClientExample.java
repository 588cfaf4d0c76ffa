/*
 * Acts both as the Spring configuration (component scan of the hex client and ncs packages, with
 * scheduling on) and as a runnable demo for one vehicle device. Its static builders make DeviceMsg
 * values: code "33" for GPS, and code "23" for both rfid and hzWeight, told apart by the "type"
 * param. The tests reuse the class as their context configuration and reuse the builders for their
 * messages. main sends each message with retries, waits for a heartbeat period, then sends "999"
 * to close the channel.
 */
package com.valdanix.netty.hex.client;

import com.google.common.collect.Maps;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.netty.hex.client.service.ClientService;
import com.valdanix.netty.hex.client.service.IMsgRecieveService;

import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 004's start: sends a GPS, an rfid and a hzWeight message for one device to the host and port in
 * its arguments (localhost 9000 by default), waits for a heartbeat (its rate in milliseconds is
 * ytj.trans.heartbeat.job.cron), then closes the device's channel with a "999" message. What comes
 * back is logged by MsgReceiveServiceImpl.
 */
@Configuration
@ComponentScan({ "com.valdanix.netty.hex.client", "com.valdanix.ncs" })
@EnableScheduling
public class VehicleClientExample {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9000;
        // The first five characters, "vehic", are used as the device type and the rest as the
        // device id when the close message is addressed below.
        String deviceId = "vehic0A1B2C3D4E5F";
        // Taken once, so all three messages carry the same time.
        long time = System.currentTimeMillis();
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(VehicleClientExample.class)) {
            ClientService clientService = ctx.getBean(ClientService.class);
            IMsgRecieveService receiver = ctx.getBean(IMsgRecieveService.class);
            for (DeviceMsg msg : new DeviceMsg[] { gpsMsg(time), rfidMsg(time), hzWeightMsg(time) }) {
                boolean sent = false;
                // A false return means this message was not written, so it is sent again, up to 5
                // tries.
                for (int tries = 0; tries < 5 && !sent; tries++) {
                    sent = clientService.send(deviceId, host, port, msg, receiver);
                    System.out.println("send " + msg.getMsgCode() + " " + msg.getParams().get("type") + " returned " + sent);
                    // Between tries, waits up to 20 × 100 ms for the device's channel to be
                    // connected, and skips the wait once a send has succeeded.
                    for (int i = 0; i < 20 && !sent && !clientService.isConnect(deviceId); i++) {
                        Thread.sleep(100);
                    }
                }
            }
            // The property is parsed as a plain number of milliseconds, with 60000 as the default.
            // Sleeping one period plus 500 ms leaves room for a heartbeat to go out before the
            // close.
            Thread.sleep(Long.parseLong(ctx.getEnvironment().getProperty("ytj.trans.heartbeat.job.cron", "60000")) + 500);
            // "999" with empty params. The 004 tests show that when it is addressed to a device,
            // it closes that device's channel instead of going out as a frame.
            DeviceMsg close = msg("999", Maps.newHashMap());
            close.setTargetDevice(deviceId.substring(0, 5), deviceId.substring(5));
            System.out.println("send 999 returned " + clientService.send(deviceId, host, port, close, receiver));
            Thread.sleep(500);
            System.out.println("isConnect " + clientService.isConnect(deviceId));
        }
    }

    // The params are fixed demo values, and the timestamp is passed in so that the tests can build
    // reproducible frames.
    public static DeviceMsg gpsMsg(long time) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("gps_datetime", time);
        params.put("gps_num", 8);
        params.put("gps_latitude", 30.5);
        params.put("gps_longitude", 120.25);
        params.put("gps_speed", 60.5);
        params.put("gps_direction", 90.5);
        params.put("gps_altitude", 12.3);
        params.put("ignition", true);
        params.put("remainVal", 55.5);
        params.put("isNewValue", true);
        params.put("count", 3);
        return msg("33", params);
    }

    public static DeviceMsg rfidMsg(long time) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("time", time);
        params.put("type", "rfid");
        params.put("espId", "E2000017");
        return msg("23", params);
    }

    // The weights are consistent: gross 1500.0 minus tare 500.0 gives net 1000.0.
    public static DeviceMsg hzWeightMsg(long time) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("time", time);
        params.put("type", "hzWeight");
        params.put("grossWeight", 1500.0);
        params.put("tareWeight", 500.0);
        params.put("netWeight", 1000.0);
        params.put("totalWeight", 20000.0);
        params.put("totalCount", 7);
        return msg("23", params);
    }

    // Sets only the code and params. Callers that need a target device, like the "999" close, set
    // it afterwards.
    private static DeviceMsg msg(String msgCode, Map<String, Object> params) {
        DeviceMsg msg = new DeviceMsg();
        msg.setMsgCode(msgCode);
        msg.setParams(params);
        return msg;
    }
}
