/*
 * Opens outbound TCP connections on one NIO event loop group that lives as long as the Spring
 * bean: init creates it, destroy shuts it down, and connect must only run in between. Each new
 * channel gets a pipeline with a single SimpleClientHandler bound to the same ConnectionManager,
 * which also listens for the result of the connect attempt.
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

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SimpleClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleClient.class);

    /**
     * Shared by every channel that connect opens; null until init runs.
     */
    private EventLoopGroup group;

    @PostConstruct
    public void init(){
        group = new NioEventLoopGroup();
    }

    @PreDestroy
    public void destroy(){
        if(group != null)
            group.shutdownGracefully();

    }

    public void connect(final ConnectionManager connectionManager) throws Exception{
        Bootstrap b = new Bootstrap();
        b.group(group).channel(NioSocketChannel.class).option(ChannelOption.SO_KEEPALIVE, true)
        .remoteAddress(connectionManager.getTargetServiceAddr())
        .handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                LOGGER.info("client[{}] channel[{}] was registered, configure the ChannelPipeline",connectionManager.getClientId(), ch);
                ch.pipeline()
                .addLast(new SimpleClientHandler(connectionManager));
            }
        });
        // connect returns at once without blocking, and the ConnectionManager learns whether the
        // attempt succeeded or failed through this listener.
        ChannelFuture cf = b.connect();
        cf.addListener(connectionManager);
    }

}
