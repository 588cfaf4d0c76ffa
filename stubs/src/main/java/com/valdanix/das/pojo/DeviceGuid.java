package com.valdanix.das.pojo;

/**
 * Stand-in for the maker's das library: the address of the cloud device.
 */
public final class DeviceGuid {

    private DeviceGuid() {
    }

    public static String getCloudType() {
        return "CLOUD";
    }

    public static String getCloudNum() {
        return "0";
    }
}
