/*
 * Callback contract for one client connection: it names the client and its target address, hears
 * the connect result as a ChannelFutureListener, and receives each channel event that
 * SimpleClientHandler forwards.
 */
package com.valdanix.netty.hex.client;

import com.valdanix.das.msg.IMsg;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import java.net.InetSocketAddress;

public interface ConnectionManager extends ChannelFutureListener {

    public String getClientId();

    public InetSocketAddress getTargetServiceAddr();
    
    
    public void onChannelRead(ChannelHandlerContext ctx, IMsg msg);

    public void onChannelInactive(ChannelHandlerContext ctx);

    public void onChannelActive(ChannelHandlerContext ctx);

    
    public void userEventTriggered(ChannelHandlerContext ctx,Object evt);
}
