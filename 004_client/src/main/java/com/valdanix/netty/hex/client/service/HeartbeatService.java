/*
 * On each fixed-rate tick (60000 ms by default), reads the send times in msgSentTimeCache and
 * sends a heartbeat with code "10" through ClientService.send. Only devices that sent within the
 * last two hours and still have an active channel get one. Because send records a new time, each
 * heartbeat refreshes the entry, so a device keeps getting heartbeats while its channel stays
 * active.
 */
package com.valdanix.netty.hex.client.service;

import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.ncs.bean.ChannelCache;
import com.valdanix.netty.hex.client.cache.DeviceMsgSentTimeCache;

import io.netty.channel.Channel;

import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@PropertySource(value = "classpath:application.yml", ignoreResourceNotFound = true)
public class HeartbeatService {

	private static Logger log = LoggerFactory.getLogger(HeartbeatService.class);

    @Autowired
    private DeviceMsgSentTimeCache msgSentTimeCache;
    
    @Autowired
    private ClientService clientService;
    
    @Value("${ytj.trans.hostName}")
    private String hostName;
    @Value("${ytj.trans.port}")
    private int port;
    
    @Resource(name = "ncsChannelCache")
	private ChannelCache channelCache;
    
    @Autowired
	private IMsgRecieveService msgReceiveService;
	
	@Scheduled(fixedRateString = "${ytj.trans.heartbeat.job.cron:60000}")
	public void sendHeartbeat() {
		log.info("corn.heart");
		Map<String, Long> deviceMsgSentTimeMap = this.msgSentTimeCache.getAll();
		if(CollectionUtils.isEmpty(deviceMsgSentTimeMap)) {
			return;
		}
		
		for(Map.Entry<String, Long> entry:deviceMsgSentTimeMap.entrySet()) {
			String deviceId = entry.getKey();
			Long time = entry.getValue();
			Channel channel = channelCache.get(deviceId);
			
			// heartbeat only for devices that sent within 2 hours and have an active channel
			if(System.currentTimeMillis() - time > 2*60 * 60 * 1000) {
				log.info("deviceId[{}] has not sent data for more than 2 hours",deviceId);
			}else if(channel == null){
				log.info("deviceId[{}] channel is null,last time[{}]",deviceId,time);
				
			}else if(!channel.isActive()) {
				log.info("deviceId[{}] channel is not activated, last time[{}]", deviceId, time);
			} else {
				log.info("send heart beat,deviceId[{}],last time[{}]",deviceId,time);
				sendMsg(deviceId,"10");
			}
			
			
		}
	}
	
	
	/**
	 * Uses the same five-character split as the registration message. sendHeartbeat ignores the
	 * returned flag, which is false when no active channel could be obtained.
	 */
	private boolean sendMsg(String deviceId,String msgCode) {
		DeviceMsg msg = new DeviceMsg();
		
		msg.setMsgCode(msgCode);
		msg.setTargetDeviceType(deviceId.substring(0, 5));
		msg.setTargetDeviceId(deviceId.substring(5));
		return clientService.send(deviceId, hostName, port, msg, msgReceiveService);
	}
}
