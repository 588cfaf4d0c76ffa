/*
 * Relays each event of one connection to its ConnectionManager: decoded IMsg reads, activation,
 * deactivation, and user events such as idle timeouts.
 */
package com.valdanix.netty.hex.client;

import com.valdanix.das.msg.IMsg;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleClientHandler extends SimpleChannelInboundHandler<IMsg> {
	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleClientHandler.class);
	
	private ConnectionManager connectionManager;

	public SimpleClientHandler(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	/**
	 * When channel is active
	 */
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		connectionManager.onChannelActive(ctx);
	}

	/**
	 * When message fetched, pass message to the {@link ConnectionManager}
	 */
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, IMsg msg) throws Exception {
		// If msg is reference-counted, SimpleChannelInboundHandler releases it after this returns,
		// so the manager must retain it to keep it.
		connectionManager.onChannelRead(ctx, msg);
	}

	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		LOGGER.info("client[{}] exceptionCaught: {}", connectionManager.getClientId(), cause.toString());
		cause.printStackTrace();
		// Closing the channel fires channelInactive, so the manager also hears of the failure
		// through onChannelInactive.
		ctx.close();
	}

	/**
	 * When channel inactive, notify the {@link ConnectionManager}
	 */
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {

		connectionManager.onChannelInactive(ctx);
		super.channelInactive(ctx);
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {

		connectionManager.userEventTriggered(ctx, evt);
		// Passing the event on lets later handlers in the pipeline see it as well.
		super.userEventTriggered(ctx, evt);
	}
}
