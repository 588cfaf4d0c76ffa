/*
 * Tests the UDP ClientService from UdpClientExample.context() against an EchoServer. The first
 * send for a sourceId returns false and its datagram is not sent, and later sends go out with
 * replies reported under that sourceId. The second test uses a fresh context for each sourceId and
 * closes it afterwards, showing that a later context makes its own channel. Replies are collected
 * in a queue and polled with timeouts, because datagrams and the echo come back on other threads.
 */
package com.valdanix.netty.udp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdanix.stubs.EchoServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ClientServiceTest {

    @Test
    void firstSendMakesTheChannelThenDatagramsGoOutAndRepliesComeBack() throws Exception {
        // add throws when a bounded queue is full. Ten is plenty here, because only two datagrams
        // are sent.
        BlockingQueue<String> replies = new ArrayBlockingQueue<>(10);
        MsgReceivedService receiver = (sourceId, message) -> replies.add(sourceId + ":" + new String(message));
        try (EchoServer server = new EchoServer(0); AnnotationConfigApplicationContext ctx = UdpClientExample.context()) {
            ClientService clientService = ctx.getBean(ClientService.class);
            assertFalse(clientService.send("s1", "127.0.0.1", server.getPort(), "lost".getBytes(), receiver));
            byte[] bytes = "ping".getBytes();
            assertTrue(clientService.send("s1", "127.0.0.1", server.getPort(), bytes, receiver));
            bytes[0] = 'x'; // send copied the bytes
            // poll returns the oldest reply, so getting "s1:ping" first shows that "lost" was
            // never echoed.
            assertEquals("s1:ping", replies.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void channelClosedWithItsContextIsMadeAgainByTheNextSend() throws Exception {
        // Up to 50 sends for each of two sourceIds can produce at most 100 replies, so add never
        // overflows the queue.
        BlockingQueue<String> replies = new ArrayBlockingQueue<>(100);
        MsgReceivedService receiver = (sourceId, message) -> replies.add(sourceId + ":" + new String(message));
        try (EchoServer server = new EchoServer(0)) {
            for (String sourceId : new String[] { "s2", "s3" }) {
                try (AnnotationConfigApplicationContext ctx = UdpClientExample.context()) {
                    ClientService clientService = ctx.getBean(ClientService.class);
                    String reply = null;
                    // Sends and polls 100 ms at a time, up to 50 rounds, until this sourceId's own
                    // reply arrives. Late replies for "s2" that are read during the "s3" round do
                    // not match and are passed over.
                    for (int i = 0; i < 50 && !(sourceId + ":ping").equals(reply); i++) {
                        clientService.send(sourceId, "127.0.0.1", server.getPort(), "ping".getBytes(), receiver);
                        reply = replies.poll(100, TimeUnit.MILLISECONDS);
                    }
                    assertEquals(sourceId + ":ping", reply);
                }
            }
        }
    }
}
