package com.valdanix.das.msg;

import com.valdanix.das.pojo.DeviceGuid;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's das library: a message from one device to another, with its params.
 */
public class DeviceMsg implements IMsg {

    private String sourceDeviceType;
    private String sourceDeviceId;
    private String targetDeviceType;
    private String targetDeviceId;
    private String msgCode;
    private String tag;
    private Map<String, Object> params = new HashMap<>();

    /** A message addressed to the cloud device. */
    public static DeviceMsg newMsgToCloud() {
        DeviceMsg msg = new DeviceMsg();
        msg.setTargetDevice(DeviceGuid.getCloudType(), DeviceGuid.getCloudNum());
        return msg;
    }

    public static DeviceMsg newMsgToCloud(String msgCode) {
        DeviceMsg msg = newMsgToCloud();
        msg.setMsgCode(msgCode);
        return msg;
    }

    public void setSourceDevice(String type, String id) {
        this.sourceDeviceType = type;
        this.sourceDeviceId = id;
    }

    public void setTargetDevice(String type, String id) {
        this.targetDeviceType = type;
        this.targetDeviceId = id;
    }

    public String getSourceDeviceType() {
        return sourceDeviceType;
    }

    public String getSourceDeviceId() {
        return sourceDeviceId;
    }

    @Override
    public String getTargetDeviceType() {
        return targetDeviceType;
    }

    public void setTargetDeviceType(String targetDeviceType) {
        this.targetDeviceType = targetDeviceType;
    }

    @Override
    public String getTargetDeviceId() {
        return targetDeviceId;
    }

    public void setTargetDeviceId(String targetDeviceId) {
        this.targetDeviceId = targetDeviceId;
    }

    @Override
    public String getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(String msgCode) {
        this.msgCode = msgCode;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
