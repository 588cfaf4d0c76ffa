/*
 * A Spring-managed TCP client that plugs its own pipeline, connect listener and close listener
 * into AbsSimpleTcpClient, and gives callers two helpers. Inbound bytes go through the frame
 * decoder, then simpleDecoder, then myInboundMsgHandler. isConnected checks the shared
 * ChannelCache. sendMsg hands a hex payload to MsgSender as a DeviceMsg.
 */
package com.valdanix.netty.hex.client;

import com.google.common.collect.Maps;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.ncs.MsgSender;
import com.valdanix.ncs.bean.ChannelCache;
import com.valdanix.ncs.core.DefaultChannelCloseListener;
import com.valdanix.ncs.dto.SupAddress;
import com.valdanix.ncs.tcp.AbsSimpleTcpClient;
import com.valdanix.netty.hex.client.protocol.MsgParam;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("client")
public class Client extends AbsSimpleTcpClient {

    @Autowired
    protected MyInboundMsgHandler myInboundMsgHandler;

    @Autowired
    protected ChannelCache channelCache;

    @Autowired
    private MsgSender msgSender;

    private static final int FRAME_MAX_LENGTH = 1000;

    /**
     * The key is formed the same way MsgResolver.msgToBuf forms it before closing a channel. An id
     * shorter than five characters makes substring throw.
     */
    public boolean isConnected(String deviceId) {
        // 去掉前5位设备类型，剩下的是通道缓存的键
        return channelCache.containsKey(deviceId.substring(5));
    }

    /**
     * Builds a message with code 9999 whose source and target are both the TESTT device with this
     * id, and stores the hex text under MsgParam.HEX_MSG. The return value is whatever MsgSender
     * reports.
     */
    public boolean sendMsg(String deviceId, String hexStr) {
        DeviceMsg msg = DeviceMsg.newMsgToCloud("9999");
        msg.setTargetDevice("TESTT", deviceId);
        msg.setSourceDevice("TESTT", deviceId);
        Map<String, Object> map = Maps.newHashMap();
        map.put(MsgParam.HEX_MSG, hexStr);
        msg.setParams(map);
        return msgSender.sendMsg(msg);
    }

    @Override
    protected ByteToMessageDecoder getFrameDecoder() {
        // A new decoder is built on each call because a Netty ByteToMessageDecoder keeps
        // partial-frame bytes per channel and cannot be shared.
        return new Decoder();
    }

    @Override
    protected ChannelFutureListener getOpenFutureListener(SupAddress address) {
        // MyChannelConnectListener is prototype-scoped, so each connection gets its own instance
        // holding its own address.
        MyChannelConnectListener channelConnectListener = ctx.getBean(MyChannelConnectListener.class);
        channelConnectListener.setAddress(address);
        return channelConnectListener;
    }

    @Override
    protected ChannelFutureListener getCloseFutureListener(SupAddress address) {
        // The address is ignored; every connection shares the one close-listener bean.
        return ctx.getBean(DefaultChannelCloseListener.class);
    }

    @Override
    protected void buildChannelHandler(ChannelPipeline line) {
        // The order matters for inbound data: frames must be cut before simpleDecoder turns them
        // into messages for myInboundMsgHandler.
        line.addLast("frameDecoderHandler", getFrameDecoder());
        line.addLast("msgDecoderHandler", simpleDecoder);
        line.addLast("inboundMsgHandler", myInboundMsgHandler);
        line.addLast("msgEncoderHandler", simpleEncoder);
    }

    @Override
    public void stop() {
    }


}
