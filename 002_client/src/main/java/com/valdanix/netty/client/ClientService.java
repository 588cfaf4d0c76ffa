/*
 * Sends bytes to remote peers over cached Netty channels keyed by a "sourceId->host:port" client
 * id, opening a connection when none is active. send writes only when the cache holds an active
 * channel; otherwise it starts connect and returns false, so callers must send again once the
 * channel is up. connect hands SimpleClient a callback set: onChannelActive caches the channel and
 * clears the pending mark, onChannelInactive drops it from the cache, and onChannelRead passes
 * received bytes to the given MsgReceivedService.
 */
package com.valdanix.netty.client;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.valdanix.device.util.netty.NettyUtil;
import com.valdanix.ncs.bean.ChannelCache;
import com.valdanix.netty.client.protocol.DtuProtocolService;
import com.valdanix.netty.client.protocol.IProtocolService;
import com.valdanix.netty.udp.client.MsgReceivedService;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClientService {
    private static Logger LOG = LoggerFactory.getLogger(ClientService.class);

    @Autowired
    private SimpleClient simpleClient;

    @Autowired
    private ChannelCache channelCache;

    @Resource(name = DtuProtocolService.BEAN_NAME)
    private IProtocolService dtuProtocolService;

    // client ids whose connect has started and not yet made an active channel or failed
    private final Set<String> connecting = ConcurrentHashMap.newKeySet();

    /**
     * Returns true only when the bytes were handed to an existing active channel, without waiting
     * for the write to finish. False means a connect was started, one was already pending, or
     * connect threw and the error was logged.
     */
    public boolean send(String sourceId, String hostName, int port, byte[] bytes, Boolean useDtu,
                        MsgReceivedService msgReceivedService) throws Exception{
        String clientId = getClientId(sourceId, hostName, port);
        Channel channel = channelCache.get(clientId);
        if (channel != null && channel.isActive()) {
            ByteBuf byteBuf = Unpooled.wrappedBuffer(bytes);
            channel.writeAndFlush(byteBuf);
            return true;
        }
        // no active channel yet: start connecting, the data is not sent
        try {
            connect(sourceId, useDtu, hostName, port, msgReceivedService);
        } catch (Exception e) {
            // Clearing the pending mark lets a later send retry; left in place, every future
            // connect for this id would return early.
            connecting.remove(clientId);
            String errMsg = "connect error: sourceId:%s, hostname:%s, port:%s";
            errMsg = String.format(errMsg, sourceId, hostName, port);
            LOG.error(errMsg, e);
        }
        return false;
    }

    /**
     * Performs the same cache check as send but starts no connect.
     */
    public boolean hasActiveChannel(String sourceId, String hostName, int port) {
        String clientId = getClientId(sourceId, hostName, port);
        Channel channel = channelCache.get(clientId);
        if (channel != null && channel.isActive()) {
            return true;
        }
        return false;
    }

    public void connect(String sourceId, Boolean useDtu, String hostname, int port,
                               MsgReceivedService msgReceivedService) throws Exception {
        String clientId = getClientId(sourceId, hostname, port);
        // A call made while a connect for this client id is still pending starts no other.
        if (!connecting.add(clientId)) {
            return;
        }
        simpleClient.connect(new ConnectionManager() {
            @Override
            public String getClientId() {
                return clientId;
            }

            @Override
            public InetSocketAddress getTargetServiceAddr() {
                return new InetSocketAddress(hostname, port);
            }

            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                LOG.info("client[{}] connect complete: {}", clientId, future);
                // On success the mark stays until onChannelActive runs, so sends in between do not
                // start a second connect.
                if (!future.isSuccess()) {
                    connecting.remove(clientId);
                }
            }

            @Override
            public void onChannelActive(ChannelHandlerContext ctx) {
                Channel ch = ctx.channel();
                LOG.info("onChannelActive client[{}] channel: {}", clientId, ctx.channel());
                NettyUtil.setClientId(ch, clientId);

                // cache the channel by client id
                channelCache.put(clientId, ch);
                // Caching before clearing the mark leaves no moment where a send sees neither a
                // channel nor a pending connect and opens a duplicate.
                connecting.remove(clientId);
                // A null useDtu counts as false; when true, the login frame goes out right after
                // activation, before any data from send.
                if (useDtu != null && useDtu) {
                    NettyUtil.writeData(ctx.channel(), dtuProtocolService.getLogin(sourceId));
                }
            }

            @Override
            public void onChannelInactive(ChannelHandlerContext ctx) {
                LOG.info("client[{}] channelInactive: {}", clientId, ctx.channel());
                // The id comes from the channel attribute set in onChannelActive, which equals
                // clientId.
                channelCache.remove(NettyUtil.getClientId(ctx.channel()));
            }

            @Override
            public void onChannelRead(ChannelHandlerContext ctx, ByteBuf msg) {
                String client = NettyUtil.getClientId(ctx.channel());
                List<String> list = Splitter.on("->").splitToList(client);
                msgReceivedService.msgReceived(list.get(0), ByteBufUtil.getBytes(msg));
            }


        });
    }



    private String getClientId(String sourceId, String hostName, int port) {
        String peer = Joiner.on(":").join(hostName, port);
        return Joiner.on("->").join(sourceId, peer);
    }



}
