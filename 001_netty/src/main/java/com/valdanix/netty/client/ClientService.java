/*
 * Sends bytes to a remote TCP peer over a channel cached under a key built from the source id,
 * host and port, and opens that connection on demand. send writes at once when the cache holds an
 * active channel; otherwise it starts an asynchronous connect through SimpleClient and returns
 * false, and those bytes are not sent by this call. The connecting set allows one connect in
 * flight per client id; it is cleared when the channel becomes active, when the connect future
 * fails, or when starting the connect throws. The anonymous ConnectionManager caches the channel
 * on activation, optionally writes a login frame, drops the cache entry on inactivity, and passes
 * each read to the MsgReceivedService with the source id part of the key.
 */
package com.valdanix.netty.client;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.valdanix.device.util.netty.NettyUtil;
import com.valdanix.ncs.bean.ChannelCache;
import com.valdanix.netty.client.protocol.DtuProtocolService;
import com.valdanix.netty.client.protocol.IProtocolService;
import com.valdanix.netty.udp.client.MsgReceivedService;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;

import jakarta.annotation.Resource;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClientService {
	private static Logger LOG = LoggerFactory.getLogger(ClientService.class);
	@Autowired
	private SimpleClient simpleClient;
	@Autowired
	private ChannelCache channelCache;
	@Resource(name = DtuProtocolService.BEAN_NAME)
	private IProtocolService dtuProtocolService;

	// client ids whose connect has started and not yet made an active channel or failed
	private final Set<String> connecting = ConcurrentHashMap.newKeySet();

	/**
	 * Returns true only when the bytes were handed to an active cached channel. writeAndFlush is
	 * asynchronous, so true does not mean they were delivered. On a miss, false is returned even
	 * when a new connect is started.
	 */
	public boolean send(String sourceId, String hostName, int port, byte[] bytes, Boolean useDtu,
			MsgReceivedService msgReceivedService) throws Exception {
		// channel已经创建，直接发送数据
		String clientId = getClientId(sourceId, hostName, port);
		Channel channel = channelCache.get(clientId);
		if (channel != null && channel.isActive()) {
			// wrappedBuffer wraps the caller's array without copying it.
			ByteBuf byteBuf = Unpooled.wrappedBuffer(bytes);
			channel.writeAndFlush(byteBuf);
			return true;
		}
		// channel还未创建，没有初始化或者断开连接，重新连接
		try {
			connect(sourceId, useDtu, hostName, port, msgReceivedService);
		} catch (Exception e) {
			// Without this removal the id would stay in connecting, and every later connect for it
			// would return early and never retry.
			connecting.remove(clientId);
			String errMsg = "connect error: sourceId:%s, hostname:%s, port:%s";
			errMsg = String.format(errMsg, sourceId, hostName, port);
			LOG.error(errMsg, e);
		}
		return false;
	}

	/**
	 * Uses the same key and liveness test as send, and does not start a connection.
	 */
	public boolean hasActiveChannel(String sourceId, String hostName, int port) {
		String clientId = getClientId(sourceId, hostName, port);
		Channel channel = channelCache.get(clientId);
		if (channel != null && channel.isActive()) {
			return true;
		}
		return false;
	}

	public void connect(final String sourceId, final Boolean useDtu, final String hostname, final int port,
			final MsgReceivedService msgReceivedService) throws Exception {
		final String clientId = getClientId(sourceId, hostname, port);
		// Set.add returns false when this id is already connecting, so a concurrent or repeated
		// call starts no second connect.
		if (!connecting.add(clientId)) {
			return;
		}
		simpleClient.connect(new ConnectionManager() {
			@Override
			public String getClientId() {
				return clientId;
			}

			@Override
			public InetSocketAddress getTargetServiceAddr() {
				return new InetSocketAddress(hostname, port);
			}

			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				LOG.info("client[{}] connect complete: {}", clientId, future);
				// A successful future leaves the id in connecting until onChannelActive removes
				// it.
				if (!future.isSuccess()) {
					connecting.remove(clientId);
				}
			}

			@Override
			public void onChannelActive(ChannelHandlerContext ctx) {
				Channel channel = ctx.channel();
				LOG.info("onChannelActive client[{}] channel: {}", clientId, ctx.channel());
				// The key is stored on the channel so the inactive and read callbacks can recover
				// it from the channel alone.
				NettyUtil.setClientId(channel, clientId);
				channelCache.put(clientId, channel);
				connecting.remove(clientId);

				// A null useDtu is treated as false, and no login frame is written.
				if (useDtu != null && useDtu) {
					NettyUtil.writeData(ctx.channel(), dtuProtocolService.getLogin(sourceId));
					return;
				}
			}

			@Override
			public void onChannelInactive(ChannelHandlerContext ctx) {
				LOG.info("client[{}] channelInactive: {}", clientId, ctx.channel());
				// Looks up the key stored on the channel in onChannelActive, not the captured
				// clientId.
				channelCache.remove(NettyUtil.getClientId(ctx.channel()));
			}

			@Override
			public void onChannelRead(ChannelHandlerContext ctx, ByteBuf msg) {
				String client = NettyUtil.getClientId(ctx.channel());
				// For the key "s1->h:9" this gives ["s1", "h:9"], so only "s1" is passed on. A
				// sourceId that itself contains "->" would be cut at its first occurrence.
				List<String> list = Splitter.on("->").splitToList(client);
				// The bytes are copied because SimpleChannelInboundHandler releases msg once
				// channelRead0 returns.
				msgReceivedService.msgReceived(list.get(0), ByteBufUtil.getBytes(msg));
			}

		});
	}

	/**
	 * Example: sourceId "s1", host "h", port 9 gives "h:9" and then "s1->h:9". Guava's Joiner
	 * throws NullPointerException if sourceId or hostName is null.
	 */
	private String getClientId(String sourceId, String hostName, int port) {
		String peer = Joiner.on(":").join(hostName, port);
		return Joiner.on("->").join(sourceId, peer);
	}

}
