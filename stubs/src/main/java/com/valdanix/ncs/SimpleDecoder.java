package com.valdanix.ncs;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's ncs library: each inbound frame becomes the resolver's messages.
 */
@Component
@Sharable
public class SimpleDecoder extends MessageToMessageDecoder<ByteBuf> {

    @Autowired
    private ISimpleMsgResolver msgResolver;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> out) {
        out.addAll(msgResolver.bufToMsg(ctx, frame.nioBuffer()));
    }
}
