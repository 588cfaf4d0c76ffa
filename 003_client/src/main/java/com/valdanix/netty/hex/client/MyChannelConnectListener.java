/*
 * A prototype-scoped connect listener that reports device type MBTCC and adds nothing on a
 * successful connect. After the default completion handling, it logs an error with the address's
 * code, ip and port when the attempt was cancelled.
 */
package com.valdanix.netty.hex.client;

import com.valdanix.ncs.core.DefaultChannelConnectListener;
import com.valdanix.ncs.dto.SupAddress;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class MyChannelConnectListener extends DefaultChannelConnectListener {

    public static Logger LOG = LoggerFactory.getLogger(MyChannelConnectListener.class);

    private int connectFailedCount = 0;

    @Override
    protected String getDeviceType() {
        return "MBTCC";
    }

    @Override
    protected void onConnectSuccess(Channel channel, SupAddress address) {

    }

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        // The base handling runs first. The cancel check then reads the address that
        // Client.getOpenFutureListener set on this instance.
        super.operationComplete(future);
        if (future.isCancelled()) {
            LOG.error("connect cancelled,gnsscenterId={}, ip={}, port={}",
                    address.getGnssCode(), address.getIp(), address.getPort());
        }
    }

}
