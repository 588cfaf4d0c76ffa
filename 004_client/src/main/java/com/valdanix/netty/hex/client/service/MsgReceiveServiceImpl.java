/*
 * Receives the messages read on ClientService's channels and only logs each one as a JSON string,
 * with no further handling.
 */
package com.valdanix.netty.hex.client.service;

import com.alibaba.fastjson.JSON;
import com.valdanix.das.msg.IMsg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MsgReceiveServiceImpl implements IMsgRecieveService{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MsgReceiveServiceImpl.class);

	@Override
	public void onReceive(IMsg msg) {
		
		LOGGER.info("onReceive: {}", JSON.toJSONString(msg));
		
	}

}
