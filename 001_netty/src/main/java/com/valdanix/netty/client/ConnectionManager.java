/*
 * Callback contract for one connection attempt: it supplies the target address and id, gets the
 * connect-future result, and receives channel active, inactive and read events.
 */
package com.valdanix.netty.client;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;

public interface ConnectionManager extends ChannelFutureListener {
	InetSocketAddress getTargetServiceAddr();

	void onChannelActive(ChannelHandlerContext ctx);

	void onChannelInactive(ChannelHandlerContext ctx);

	void onChannelRead(ChannelHandlerContext ctx, ByteBuf msg);

	String getClientId();
}
