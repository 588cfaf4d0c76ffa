/*
 * Builds the login frame written when a client channel becomes active.
 */
package com.valdanix.netty.client.protocol;

import io.netty.buffer.ByteBuf;

public interface IProtocolService {
	ByteBuf getLogin(String deviceCode);
}
