package com.valdanix.ncs.core;

import com.valdanix.device.util.netty.NettyUtil;
import com.valdanix.ncs.bean.ChannelCache;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's ncs library: a closed channel leaves the cache under its client id.
 */
@Component
public class DefaultChannelCloseListener implements ChannelFutureListener {

    @Autowired
    private ChannelCache channelCache;

    @Override
    public void operationComplete(ChannelFuture future) {
        String clientId = NettyUtil.getClientId(future.channel());
        // a channel that never connected has no client id
        if (clientId != null) {
            channelCache.remove(clientId);
        }
    }
}
