package com.valdanix.netty.hex.client.util;

/**
 * The checksum that closes the hzWeight serial frame: CRC-16/MODBUS (reflected polynomial 0xA001,
 * start 0xFFFF).
 */
public final class SiFangCRC {

    private SiFangCRC() {
    }

    /**
     * Covers bytes[offset] up to but not including bytes[offset + length] and returns 0..0xFFFF. A
     * length of 0 returns 0xFFFF. The caller decides the byte order of the result.
     */
    public static int getCRC16(byte[] bytes, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            // & 0xFF keeps bytes of 0x80 and above from sign-extending into the upper bits.
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
