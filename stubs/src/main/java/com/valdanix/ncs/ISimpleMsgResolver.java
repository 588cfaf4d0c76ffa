package com.valdanix.ncs;

import com.valdanix.das.msg.IMsg;

import io.netty.channel.ChannelHandlerContext;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stand-in for the maker's ncs library: turns frames into messages and messages into bytes.
 */
public interface ISimpleMsgResolver {

    List<IMsg> bufToMsg(ChannelHandlerContext ctx, ByteBuffer buf);

    /** The buffer comes back with its position at the end of what was written, or null. */
    ByteBuffer msgToBuf(IMsg msg);
}
