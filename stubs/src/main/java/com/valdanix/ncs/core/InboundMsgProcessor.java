package com.valdanix.ncs.core;

import com.valdanix.das.msg.IMsg;

/**
 * Stand-in for the maker's ncs library: handles the messages that come in.
 */
public interface InboundMsgProcessor {

    boolean processInboundMsg(IMsg msg);
}
