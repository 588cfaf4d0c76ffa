/*
 * Holds one send time per device id: put replaces any earlier time, and getAll returns the live
 * HashMap, not a copy.
 */
package com.valdanix.netty.hex.client.cache;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class DeviceMsgSentTimeCache {

	private Map<String, Long> deviceMsgSentTimeMap = new HashMap<String, Long>();

	public void put(String deviceId, long time) {
		deviceMsgSentTimeMap.put(deviceId, time);
	}
	
	public Map<String, Long> getAll(){
		return deviceMsgSentTimeMap;
	}

}
