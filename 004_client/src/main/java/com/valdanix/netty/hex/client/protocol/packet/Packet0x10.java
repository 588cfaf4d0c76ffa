package com.valdanix.netty.hex.client.protocol.packet;

import com.valdanix.common.protocol.packet.AbstractPacket;

/**
 * 心跳: the heartbeat has an empty body.
 */
public class Packet0x10 extends AbstractPacket {

    public Packet0x10() {
        super("10");
    }

    @Override
    public byte[] pack() {
        // With no body, the whole heartbeat frame in the tests is 11 bytes.
        return new byte[0];
    }
}
