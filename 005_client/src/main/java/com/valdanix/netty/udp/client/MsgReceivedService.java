/*
 * Receives each inbound datagram payload as bytes, tagged with the client's sourceId.
 */
package com.valdanix.netty.udp.client;

public interface MsgReceivedService {

	void msgReceived(String sourceId, byte[] message);
}
