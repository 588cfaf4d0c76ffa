package com.valdanix.ncs.core;

import com.valdanix.device.util.netty.NettyUtil;
import com.valdanix.ncs.bean.ChannelCache;
import com.valdanix.ncs.dto.SupAddress;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stand-in for the maker's ncs library: a connected channel is cached under the address's
 * gnssCode, which also becomes its client id; a failed connect is logged.
 */
public abstract class DefaultChannelConnectListener implements ChannelFutureListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultChannelConnectListener.class);

    @Autowired
    private ChannelCache channelCache;

    protected SupAddress address;

    public void setAddress(SupAddress address) {
        this.address = address;
    }

    protected abstract String getDeviceType();

    protected abstract void onConnectSuccess(Channel channel, SupAddress address);

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        if (future.isSuccess()) {
            Channel channel = future.channel();
            NettyUtil.setClientId(channel, address.getGnssCode());
            channelCache.put(address.getGnssCode(), channel);
            onConnectSuccess(channel, address);
        } else {
            LOGGER.error("{} connect failed, gnssCode={}, ip={}, port={}", getDeviceType(), address.getGnssCode(),
                    address.getIp(), address.getPort(), future.cause());
        }
    }
}
