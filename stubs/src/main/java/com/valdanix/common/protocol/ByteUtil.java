package com.valdanix.common.protocol;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Stand-in for the maker's protocol library: hex and byte conversions.
 */
public final class ByteUtil {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private ByteUtil() {
    }

    /** "0A1B" gives the bytes 0x0A 0x1B; either case is read. */
    public static byte[] hexStringToBytes(String hex) {
        return HEX.parseHex(hex);
    }

    /** The string's characters, one byte each. */
    public static byte[] getBytes(String str) {
        return str.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Upper-case hex, two digits a byte. */
    public static String bytesToHexString(byte[] bytes) {
        return HEX.formatHex(bytes);
    }
}
