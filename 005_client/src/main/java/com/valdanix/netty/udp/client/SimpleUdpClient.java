/*
 * Owns one NIO event loop group, created after construction and shut down gracefully on destroy,
 * and builds UDP channels on it. Each createClient call binds a new datagram channel whose
 * pipeline hands reads to the given ConnectionManager, so init must have run first.
 */
package com.valdanix.netty.udp.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SimpleUdpClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleUdpClient.class);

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
	 * Blocks until the bind finishes; sync rethrows the cause if binding fails.
	 */
	public Channel createClient(final ConnectionManager cm) throws Exception {

		Bootstrap b = new Bootstrap();
		b.group(group).channel(NioDatagramChannel.class).handler(new ChannelInitializer<NioDatagramChannel>() {
			@Override
			protected void initChannel(NioDatagramChannel ch) throws Exception {
				LOGGER.info("client[{}] channel[{}] was registered, configure the ChannelPipeline", cm.getClientId(), ch);
				// Runs once the channel registers, giving each channel its own handler.
				ch.pipeline().addLast(new SimpleUdpClientHandler(cm));
			}
		});
		// bind to an ephemeral local port
		ChannelFuture cf = b.bind(0).sync();
		return cf.channel();
	}
}
