package com.valdanix.device.util.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.AttributeKey;

/**
 * Stand-in for the maker's device library: channel helpers that the clients call.
 */
public final class NettyUtil {

    private static final AttributeKey<String> CLIENT_ID = AttributeKey.valueOf("clientId");

    private NettyUtil() {
    }

    public static void setClientId(Channel channel, String clientId) {
        channel.attr(CLIENT_ID).set(clientId);
    }

    public static String getClientId(Channel channel) {
        return channel.attr(CLIENT_ID).get();
    }

    public static ChannelFuture writeData(Channel channel, Object data) {
        return channel.writeAndFlush(data);
    }

    public static boolean isTcpChannel(Channel channel) {
        return channel instanceof SocketChannel;
    }

    /** With sync, waits until the channel is closed. */
    public static void closeChannel(Channel channel, boolean sync) {
        ChannelFuture future = channel.close();
        if (sync) {
            future.syncUninterruptibly();
        }
    }
}
