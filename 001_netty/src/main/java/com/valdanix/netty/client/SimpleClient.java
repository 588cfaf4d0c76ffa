/*
 * Opens outbound TCP connections on one NIO event loop group, which is created after bean
 * construction and shut down gracefully on destroy. Each connect call builds a fresh Bootstrap,
 * adds a SimpleClientHandler bound to the given ConnectionManager to the new channel's pipeline,
 * and registers that manager on the connect future. All results reach the caller only through
 * those callbacks.
 */
package com.valdanix.netty.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SimpleClient {
	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleClient.class);
	private EventLoopGroup group;

	@PostConstruct
	public void init() {
		group = new NioEventLoopGroup();
	}

	@PreDestroy
	public void destroy() {
		if (group != null) {
			group.shutdownGracefully();
		}
	}

	/**
	 * Returns without waiting for the connection, and relies on init having created the group.
	 */
	public void connect(final ConnectionManager cm) throws Exception {
		Bootstrap b = new Bootstrap();
		// SO_KEEPALIVE turns on TCP keepalive probes for the socket.
		b.group(group).channel(NioSocketChannel.class).option(ChannelOption.SO_KEEPALIVE, true)
				.remoteAddress(cm.getTargetServiceAddr()).handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) throws Exception {
						LOGGER.info("client[{}] channel[{}] was registered, configure the ChannelPipeline",
								cm.getClientId(), ch);
						ch.pipeline().addLast(new SimpleClientHandler(cm));
					}
				});
		ChannelFuture cf = b.connect();
		// Netty still notifies the listener if the future has already completed by the time it is
		// added.
		cf.addListener(cm);
	}
}
