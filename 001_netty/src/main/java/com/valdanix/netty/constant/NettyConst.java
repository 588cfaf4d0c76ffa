package com.valdanix.netty.constant;

/**
 * Holds the handler names in one place, so the code that adds a handler and the code that looks it
 * up use the same string.
 */
public class NettyConst {

	// Channel中各Handler的名字
	public static final String IDLE_STATE_HANDLER_NAME = "idleStateHandler";
	public static final String LOG_HANDLER_NAME = "logHandler";
	public static final String INBOUND_MSG_HANDLER_NAME = "inboundMsgHandler";
}
