/*
 * Accepts every inbound message by returning true without reading it.
 */
package com.valdanix.netty.hex.client;

import com.valdanix.das.msg.IMsg;
import com.valdanix.ncs.core.InboundMsgProcessor;

import org.springframework.stereotype.Component;

@Component
public class MsgProcessor implements InboundMsgProcessor {
    @Override
    public boolean processInboundMsg(IMsg msg) {
        return true;
    }
}
