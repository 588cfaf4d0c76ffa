/*
 * Passes channel lifecycle events and inbound byte buffers to the ConnectionManager given at
 * construction, so the connection logic stays there. Errors are logged and close the channel.
 */
package com.valdanix.netty.client;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleClientHandler extends SimpleChannelInboundHandler<ByteBuf> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleClientHandler.class);

    private ConnectionManager connectionManager;

    public SimpleClientHandler(ConnectionManager connectionManager){
        this.connectionManager = connectionManager;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        connectionManager.onChannelActive(ctx);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        // SimpleChannelInboundHandler releases the buffer after this returns, so the manager must
        // retain it to keep it.
        connectionManager.onChannelRead(ctx, msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOGGER.info("client[{}] exceptionCaught: {}", connectionManager.getClientId(), cause.toString());
        cause.printStackTrace();
        // Closing the channel makes Netty call channelInactive, which reports the loss to the
        // manager.
        ctx.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        connectionManager.onChannelInactive(ctx);
        // Passes the event on to any later handler in the pipeline.
        super.channelInactive(ctx);
    }
}
