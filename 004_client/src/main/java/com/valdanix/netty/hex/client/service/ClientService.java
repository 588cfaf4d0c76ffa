/*
 * Keeps one Netty channel per device id in the shared channelCache and opens it on demand when a
 * message must be sent. send looks up the cache and, if no active channel is found, calls the
 * synchronized connect, which hands SimpleClient a ConnectionManager whose callbacks drive the
 * connection's life. onChannelActive caches the channel, clears the pending mark and writes a
 * registration message with code "00". Going inactive removes the cache entry, and a reader-idle
 * event closes the channel. Each write records a time in msgSentTimeCache, and HeartbeatService
 * reads those times.
 */
package com.valdanix.netty.hex.client.service;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.device.util.netty.NettyUtil;
import com.valdanix.ncs.bean.ChannelCache;
import com.valdanix.netty.hex.client.ConnectionManager;
import com.valdanix.netty.hex.client.SimpleClient;
import com.valdanix.netty.hex.client.cache.DeviceMsgSentTimeCache;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClientService {

	
	private static Logger LOG = LoggerFactory.getLogger(ClientService.class);

	@Autowired
	private SimpleClient simpleClient;

	@Resource(name = "ncsChannelCache")
	private ChannelCache channelCache;
	
	@Autowired
	private DeviceMsgSentTimeCache msgSentTimeCache;

	// device ids whose connect has started and not yet made an active channel or failed
	private final Set<String> connecting = ConcurrentHashMap.newKeySet();

	/**
	 * A cached channel that is no longer active counts as not connected.
	 */
	public boolean isConnect(String deviceId) {
		Channel channel = channelCache.get(deviceId);
		if (null != channel && channel.isActive()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends a message to the device, connecting first if no active channel exists.
	 * 
	 * @return false if no active channel could be obtained
	 */
	public boolean send(String deviceId, String hostName, int port, IMsg msg, IMsgRecieveService msgReceivedService) {
		msg.getParams().put("runningNum", 0);
		Channel channel = channelCache.get(deviceId);
		if (null == channel || !channel.isActive()) {
			
			try {
				this.connect(deviceId, hostName, port, msgReceivedService);
				LOG.warn("***************************** deviceId[{}]",deviceId);
			} catch (Exception e) {
				// Clearing the pending mark here lets a later send retry, instead of being stopped
				// for good by connect's add check.
				connecting.remove(deviceId);

				String errMsg = "connect error: sourceId:%s, hostname:%s, port:%s";
				errMsg = String.format(errMsg, deviceId, hostName, port);
				LOG.error(errMsg, e);
			}

			// The cache is re-read because only onChannelActive fills it. If no active channel is
			// present yet, send returns false and the message is not written.
			channel = channelCache.get(deviceId);
			if (null == channel || !channel.isActive()) {

				return false;
			}
		}
		
		long time = System.currentTimeMillis();
		channel.writeAndFlush(msg);
		LOG.info("======================> cost[{}]",(System.currentTimeMillis()-time));
		// The time is recorded once writeAndFlush has been issued, not when the write completes.
		msgSentTimeCache.put(deviceId, System.currentTimeMillis());
		
		return true;
	}

	/**
	 * Synchronized with the isConnect and pending connect checks so that concurrent or repeated
	 * sends for one device do not open duplicate connections. Connect failures propagate to send,
	 * which logs them.
	 */
	private synchronized void connect(final String deviceId, final String hostname, final int port,
			IMsgRecieveService msgReceivedService) throws Exception {

		// An active channel means there is nothing to do, and add returning false means a connect
		// for this id is still pending.
		if (isConnect(deviceId) || !connecting.add(deviceId)) {
			return;
		}

		simpleClient.connect(new ConnectionManager() {

			@Override
			public String getClientId() {
				return deviceId;
			}

			@Override
			public InetSocketAddress getTargetServiceAddr() {

				return new InetSocketAddress(hostname, port);
			}

			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				LOG.info("client[{}] connect complete: {}", deviceId, future);
				// A failed connect drops the mark so the next send can retry; on success the mark
				// stays until onChannelActive.
				if (!future.isSuccess()) {
					connecting.remove(deviceId);
				}
			}

			@Override
			public void onChannelActive(ChannelHandlerContext ctx) {

				Channel channel = ctx.channel();
				LOG.info("onChannelActive client[{}] channel: {}", deviceId, ctx.channel());
				NettyUtil.setClientId(channel, deviceId);

				channelCache.put(deviceId, channel);
				connecting.remove(deviceId);
				
				//注册包
				DeviceMsg msg = new DeviceMsg();
				msg.setMsgCode("00");
				// For example, deviceId "ABCDE42" gives type "ABCDE", and "42" as both the target
				// id and cpu. An id shorter than five characters makes substring throw.
				msg.setTargetDeviceType(deviceId.substring(0, 5));
				msg.setTargetDeviceId(deviceId.substring(5));
				
				Map<String,Object> params = Maps.newHashMap();
				params.put("cpu", deviceId.substring(5));
				params.put("runningNum", 0);
				msg.setParams(params);
				NettyUtil.writeData(ctx.channel(), msg);
			}

			@Override
			public void onChannelInactive(ChannelHandlerContext ctx) {

				LOG.info("client[{}] channelInactive: {}", deviceId, ctx.channel());
				// The key is the client id that onChannelActive stored on the channel.
				channelCache.remove(NettyUtil.getClientId(ctx.channel()));
			}

			@Override
			public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {

				// Only idle events on TCP channels are handled; any other event is ignored.
				if (NettyUtil.isTcpChannel(ctx.channel()) && evt instanceof IdleStateEvent) {

					// 读入空闲事件，关闭channel
					if (IdleState.READER_IDLE == ((IdleStateEvent) evt).state()) {
						Channel channel = ctx.channel();

						NettyUtil.closeChannel(channel, false);
						LOG.warn("close idle channel for channel: {} and clientId: {}", channel,
								NettyUtil.getClientId(channel));
						return;
					}
				}
			}

			@Override
			public void onChannelRead(ChannelHandlerContext ctx, IMsg msg) {
				// Messages go to the receiver passed by the send call that opened this connection,
				// and receivers passed by later sends are not used.
				msgReceivedService.onReceive(msg);
			}
		});

	}

	private String getClientId(String sourceId, String hostName, int port) {

		String peer = Joiner.on(":").join(hostName, port);

		return Joiner.on("->").join(sourceId, peer);
	}

}
