package com.valdanix.common.protocol.packet;

import java.util.Map;

/**
 * Stand-in for the maker's protocol library: the body of a frame, packed from a message's params.
 */
public abstract class AbstractPacket {

    private final String functionCode;

    private Map<String, Object> paramMap;

    protected AbstractPacket(String functionCode) {
        this.functionCode = functionCode;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    protected Object get(String key) {
        return paramMap.get(key);
    }

    public abstract byte[] pack();
}
