package com.valdanix.ncs.dto;

/**
 * Stand-in for the maker's ncs library: where a platform listens, and the code it knows us by.
 */
public class SupAddress {

    private final String gnssCode;
    private final String ip;
    private final int port;

    public SupAddress(String gnssCode, String ip, int port) {
        this.gnssCode = gnssCode;
        this.ip = ip;
        this.port = port;
    }

    public String getGnssCode() {
        return gnssCode;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
