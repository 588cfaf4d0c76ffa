/*
 * Passes each inbound datagram's payload buffer, without the sender address, to the
 * ConnectionManager.
 */
package com.valdanix.netty.udp.client;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleUdpClientHandler extends SimpleChannelInboundHandler<DatagramPacket> {

	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleUdpClientHandler.class);

	private ConnectionManager connectionManager;

	public SimpleUdpClientHandler(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
		// The base class releases the packet after this returns, so the buffer is valid only
		// during onChannelRead.
		connectionManager.onChannelRead(ctx, msg.content());
	}
}
