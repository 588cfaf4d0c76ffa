package com.valdanix.ncs;

import com.valdanix.das.msg.IMsg;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.ByteBuffer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's ncs library: each outbound message is written as the resolver's bytes;
 * a null buffer writes nothing.
 */
@Component
@Sharable
public class SimpleEncoder extends MessageToByteEncoder<IMsg> {

    @Autowired
    private ISimpleMsgResolver msgResolver;

    @Override
    protected void encode(ChannelHandlerContext ctx, IMsg msg, ByteBuf out) {
        ByteBuffer buf = msgResolver.msgToBuf(msg);
        if (buf != null) {
            buf.flip();
            out.writeBytes(buf);
        }
    }
}
