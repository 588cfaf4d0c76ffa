package com.valdanix.netty.hex.client;

import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.ncs.MsgSender;
import com.valdanix.ncs.dto.SupAddress;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 003's start: connects Client to the host and port in its arguments (localhost 9000 by default)
 * as gnssCode "0001", sends two hex messages, then closes the channel with a "999" message. What
 * comes back is logged by MyInboundMsgHandler.
 */
public class HexClientExample {

    /**
     * ClientTest scans these same packages.
     */
    public static final String[] PACKAGES = { "com.valdanix.netty.hex.client", "com.valdanix.ncs" };

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9000;
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(PACKAGES)) {
            Client client = ctx.getBean(Client.class);
            client.connect(new SupAddress("0001", host, port));
            // isConnected takes "TESTT" followed by the gnssCode, while connect and sendMsg take
            // the gnssCode alone. This waits up to 5 s.
            for (int i = 0; i < 50 && !client.isConnected("TESTT0001"); i++) {
                Thread.sleep(100);
            }
            System.out.println("isConnected " + client.isConnected("TESTT0001"));
            for (String hex : new String[] { "0102030405", "AABBCCDDEEFF" }) {
                System.out.println("sendMsg " + hex + " returned " + client.sendMsg("0001", hex));
                Thread.sleep(500);
            }
            // A "999" addressed to the device closes its channel rather than being written to the
            // server.
            DeviceMsg close = DeviceMsg.newMsgToCloud("999");
            close.setTargetDevice("TESTT", "0001");
            System.out.println("999 sent " + ctx.getBean(MsgSender.class).sendMsg(close));
            Thread.sleep(500);
            System.out.println("isConnected " + client.isConnected("TESTT0001"));
        }
    }
}
