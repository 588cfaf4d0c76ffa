/*
 * Passes the lifecycle and inbound ByteBuf events of one connection to its ConnectionManager, and
 * closes the channel on any exception.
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

	public SimpleClientHandler(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		connectionManager.onChannelActive(ctx);
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
		connectionManager.onChannelRead(ctx, msg);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		LOGGER.error("client[{}] exceptionCaught: {}", connectionManager.getClientId(), cause.toString(), cause);
		// Closing leads to channelInactive, which lets the manager drop the cached channel.
		ctx.close();
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		connectionManager.onChannelInactive(ctx);
		// Passes the inactive event on to later handlers in the pipeline.
		super.channelInactive(ctx);
	}
}
