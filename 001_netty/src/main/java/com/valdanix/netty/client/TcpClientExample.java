package com.valdanix.netty.client;

import com.valdanix.netty.udp.client.UdpClientExample;

import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 001's start, and 002's on 002's class path: two sourceIds, one with the DTU login and one
 * without, send to the host and port in its arguments (localhost 9000 by default) until send
 * returns true; every reply is printed.
 */
public class TcpClientExample {

    public static AnnotationConfigApplicationContext context() {
        // ClientServiceTest builds its context here too, so tests and example get the same beans;
        // com.valdanix.ncs.bean is scanned as well because ChannelCache comes from there.
        return new AnnotationConfigApplicationContext("com.valdanix.netty.client", "com.valdanix.ncs.bean");
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9000;
        try (AnnotationConfigApplicationContext ctx = context()) {
            ClientService clientService = ctx.getBean(ClientService.class);
            for (String sourceId : new String[] { "dtu-0001", "tcp-0002" }) {
                // Only sourceIds starting with "dtu" ask for the DTU login.
                boolean useDtu = sourceId.startsWith("dtu");
                byte[] bytes = ("hello from " + sourceId).getBytes(StandardCharsets.US_ASCII);
                for (int tries = 0; tries < 5; tries++) {
                    boolean sent = clientService.send(sourceId, host, port, bytes, useDtu, UdpClientExample.PRINTER);
                    System.out.println(sourceId + " (useDtu " + useDtu + ") send returned " + sent);
                    if (sent) {
                        break;
                    }
                    // A false send is followed by up to 2 s (20 × 100 ms) of waiting for the
                    // channel before the next of at most five tries.
                    for (int i = 0; i < 20 && !clientService.hasActiveChannel(sourceId, host, port); i++) {
                        Thread.sleep(100);
                    }
                }
                System.out.println(sourceId + " hasActiveChannel " + clientService.hasActiveChannel(sourceId, host, port));
            }
            // Replies come in on another thread, so they get a second before the context closes.
            Thread.sleep(1000);
        }
    }
}
