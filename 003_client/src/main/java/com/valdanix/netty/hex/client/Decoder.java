package com.valdanix.netty.hex.client;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * Frame decoder of each channel: the pass-through has no length field, so each read's bytes go on
 * as one frame.
 */
public class Decoder extends ByteToMessageDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // The retained slice outlives the decoder's cumulation buffer, so whoever consumes the
        // frame must release it.
        out.add(in.readRetainedSlice(in.readableBytes()));
    }
}
