package com.valdanix.netty.udp.client;

import io.netty.buffer.ByteBufUtil;

import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 005's start: sends a few datagrams with ClientService.send to the host and port in its arguments
 * (localhost 9000 by default) and prints what each call returned and each reply.
 */
public class UdpClientExample {

    /** Prints each reply as hex with its sourceId; 001's example uses it too. */
    public static final MsgReceivedService PRINTER = (sourceId, message) -> System.out
            .println("reply for " + sourceId + ": " + ByteBufUtil.hexDump(message).toUpperCase());

    public static AnnotationConfigApplicationContext context() {
        // Scans only this package. The tests build their context the same way.
        return new AnnotationConfigApplicationContext(UdpClientExample.class.getPackageName());
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9000;
        try (AnnotationConfigApplicationContext ctx = context()) {
            ClientService clientService = ctx.getBean(ClientService.class);
            for (int i = 1; i <= 3; i++) {
                byte[] bytes = ("datagram " + i).getBytes(StandardCharsets.US_ASCII);
                // The first send makes the channel and returns false. That datagram is not sent.
                boolean sent = clientService.send("udp-0001", host, port, bytes, PRINTER);
                System.out.println("send " + i + " returned " + sent);
            }
            // Replies come in on another thread, so they get a second before the context closes.
            Thread.sleep(1000);
        }
    }
}
