/*
 * Netty inbound handler for decoded IMsg values: @Sharable lets the single Spring bean sit in
 * every channel's pipeline, and SimpleChannelInboundHandler releases a reference-counted message
 * after channelRead0 returns.
 */
package com.valdanix.netty.hex.client;

import com.valdanix.das.msg.IMsg;
import com.valdanix.ncs.core.InboundMsgProcessor;

import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Logs each inbound message and hands it to the InboundMsgProcessor.
 */
@Component
@Sharable
public class MyInboundMsgHandler extends SimpleChannelInboundHandler<IMsg> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MyInboundMsgHandler.class);

    /**
     * Field injection means the handler works only as the Spring bean, not when created with new.
     */
    @Autowired
    private InboundMsgProcessor inboundMsgProcessor;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, IMsg msg) {
        LOGGER.info("inbound msg[{}] params: {}", msg.getMsgCode(), msg.getParams());
        inboundMsgProcessor.processInboundMsg(msg);
    }
}
