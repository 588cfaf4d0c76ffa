/*
 * Builds a login frame made of a fixed hex head, the device code bytes and a fixed hex tail, in
 * that order. The result wraps the joined array without copying it.
 */
package com.valdanix.netty.client.protocol;

import com.valdanix.common.protocol.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Service;

@Service(DtuProtocolService.BEAN_NAME)
public class DtuProtocolService implements IProtocolService {
	public static final String BEAN_NAME = "DtuProtocolService";
	private static final String LOGIN_HEX_HEAD = "74657374";
	private static final String LOGIN_HEX_TAIL = "000A15BBFA00";

	@Override
	public ByteBuf getLogin(String deviceCode) {
		byte[] bytes = ArrayUtils.addAll(ByteUtil.hexStringToBytes(LOGIN_HEX_HEAD), ByteUtil.getBytes(deviceCode));
		bytes = ArrayUtils.addAll(bytes, ByteUtil.hexStringToBytes(LOGIN_HEX_TAIL));
		return Unpooled.wrappedBuffer(bytes);
	}
}
