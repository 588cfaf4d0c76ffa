package com.valdanix.ncs;

import com.valdanix.das.msg.IMsg;
import com.valdanix.ncs.bean.ChannelCache;

import io.netty.channel.Channel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's ncs library: writes a message to the channel of its target device.
 */
@Component
public class MsgSender {

    @Autowired
    private ChannelCache channelCache;

    /** False when no active channel is cached under the target device id. */
    public boolean sendMsg(IMsg msg) {
        Channel channel = channelCache.get(msg.getTargetDeviceId());
        if (channel == null || !channel.isActive()) {
            return false;
        }
        channel.writeAndFlush(msg);
        return true;
    }
}
