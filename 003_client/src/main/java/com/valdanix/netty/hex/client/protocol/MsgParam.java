/*
 * The parameter key under which both directions keep the message body as hex text.
 */
package com.valdanix.netty.hex.client.protocol;

public interface MsgParam {

    String HEX_MSG = "hexMsg";
}
