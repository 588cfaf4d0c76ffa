package com.valdanix.ytj.protocol.util;

import java.util.zip.CRC32;

/**
 * Stand-in for the maker's protocol library: the standard CRC-32.
 */
public final class CRC32Checksum {

    private CRC32Checksum() {
    }

    public static int getCRC32(byte[] bytes, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(bytes, offset, length);
        return (int) crc.getValue();
    }
}
