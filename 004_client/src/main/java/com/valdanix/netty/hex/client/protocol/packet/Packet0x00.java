/*
 * Builds the content for function code 00 from the params cpu and text: two zero flag bytes, the
 * CPU id bytes, a zero 4-byte version, then the text.
 */
package com.valdanix.netty.hex.client.protocol.packet;

import com.valdanix.common.protocol.ByteUtil;
import com.valdanix.common.protocol.packet.AbstractPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.apache.commons.lang3.StringUtils;

public class Packet0x00 extends AbstractPacket {

    public Packet0x00() {
        super("00");
    }

    @Override
    public byte[] pack() {
        ByteBuf buf = Unpooled.buffer();

        // 应答标记 1
        buf.writeByte(0x0);

        // 预留 1
        buf.writeByte(0x0);

        // CPUID 6
        buf.writeBytes(ByteUtil.hexStringToBytes((String) get("cpu")));

        // 软件版本号 4
        buf.writeInt(0x0);

        // TEXT 3
        String text = (String) get("text");

        // isEmpty treats null and "" alike, so a missing text still writes the default "000000".
        if (StringUtils.isEmpty(text))
            text = "000000";

        buf.writeBytes(ByteUtil.getBytes(text));

        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

}
