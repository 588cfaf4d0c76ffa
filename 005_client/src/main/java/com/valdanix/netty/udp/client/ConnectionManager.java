/*
 * Per-client callbacks: an id for logging, a hook for each received payload and, as a
 * ChannelFutureListener, a future-completion hook.
 */
package com.valdanix.netty.udp.client;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

public interface ConnectionManager extends ChannelFutureListener  {

	public String getClientId();

	public void onChannelRead(ChannelHandlerContext ctx, ByteBuf msg);
}
