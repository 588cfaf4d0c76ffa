package com.valdanix.das.msg;

import java.util.Map;

/**
 * Stand-in for the maker's das library: a message between devices.
 */
public interface IMsg {

    String getMsgCode();

    String getTargetDeviceType();

    String getTargetDeviceId();

    Map<String, Object> getParams();
}
