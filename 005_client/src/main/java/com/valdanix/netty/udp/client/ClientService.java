/*
 * Sends UDP datagrams through a single channel held in a static field, so every instance and
 * caller shares it, and creates that channel lazily through SimpleUdpClient. The send that finds
 * no active channel supplies the sourceId and MsgReceivedService the new channel keeps. Replies
 * arriving later are therefore reported under that first sourceId, even for datagrams sent by
 * other callers. A class-wide counter calls disconnect on the channel after a run of sends.
 */
package com.valdanix.netty.udp.client;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClientService {

    private static Logger LOG = LoggerFactory.getLogger(ClientService.class);

    @Autowired
    private SimpleUdpClient simpleClient;

    /**
     * Written by createClient and read without a lock in send.
     */
    private static Channel channel;

    /**
     * Sends since the last disconnect, guarded by the class lock.
     */
    private static int times;

    /**
     * Sends one datagram to hostName:port. A call that finds no active channel only creates one and
     * returns false, so its bytes are not sent and the caller must send them again.
     */
    public boolean send(String sourceId, String hostName, int port, byte[] bytes, MsgReceivedService msgReceivedService) {
        if (channel == null || !channel.isActive()) {
            try {
                synchronized (this) {
                    // The recheck under the lock keeps two callers on this instance that both saw
                    // no active channel from each creating one.
                    if (channel == null || !channel.isActive()) {
                        createClient(sourceId, msgReceivedService);
                    }
                }
            } catch (Exception e) {
                // A failed creation is only logged, and send still returns false.
                String errMsg = "connect error: sourceId:%s, hostname:%s, port:%s";
                errMsg = String.format(errMsg, sourceId, hostName, port);
                LOG.error(errMsg, e);
            }
            return false;
        }
        // Each packet carries its own destination, so the one unbound-to-peer channel can reach
        // any host; copiedBuffer copies the array, leaving the caller free to reuse it.
        DatagramPacket data = new DatagramPacket(Unpooled.copiedBuffer(bytes), new InetSocketAddress(hostName, port));
        channel.writeAndFlush(data);
        // disconnect the channel after every 500 sends; the count is shared by all callers
        synchronized (ClientService.class) {
            times++;
            // The 501st counted send raises times to 501, which triggers the disconnect and resets
            // the count to 0.
            if (times > 500) {
                channel.disconnect();
                LOG.info("send times gather than 500,reconnect to server");
                times = 0;
            }
        }
        return true;
    }

    private void createClient(String sourceId, MsgReceivedService msgReceivedService) throws Exception {
        channel = simpleClient.createClient(new ConnectionManager() {

            @Override
            public String getClientId() {
                return sourceId;
            }

            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                LOG.info("client[{}] connect complete: {}", sourceId, future);
            }

            @Override
            public void onChannelRead(ChannelHandlerContext ctx, ByteBuf msg) {
                // getBytes copies the readable bytes, since the buffer is released once the
                // handler returns.
                msgReceivedService.msgReceived(sourceId, ByteBufUtil.getBytes(msg));
            }
        });
    }
}
