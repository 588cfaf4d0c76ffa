package com.valdanix.ncs.tcp;

import com.valdanix.ncs.SimpleDecoder;
import com.valdanix.ncs.SimpleEncoder;
import com.valdanix.ncs.dto.SupAddress;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Stand-in for the maker's ncs library: the base of a TCP client whose subclass fills each
 * channel's pipeline and listens for its connect and its close.
 */
public abstract class AbsSimpleTcpClient implements DisposableBean {

    @Autowired
    protected ApplicationContext ctx;

    @Autowired
    protected SimpleDecoder simpleDecoder;

    @Autowired
    protected SimpleEncoder simpleEncoder;

    private final EventLoopGroup group = new NioEventLoopGroup();

    /** Returns as soon as the connect starts; the open future listener hears how it ends. */
    public ChannelFuture connect(SupAddress address) {
        ChannelFuture future = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        buildChannelHandler(ch.pipeline());
                    }
                }).connect(address.getIp(), address.getPort());
        future.addListener(getOpenFutureListener(address));
        future.channel().closeFuture().addListener(getCloseFutureListener(address));
        return future;
    }

    protected abstract ByteToMessageDecoder getFrameDecoder();

    protected abstract ChannelFutureListener getOpenFutureListener(SupAddress address);

    protected abstract ChannelFutureListener getCloseFutureListener(SupAddress address);

    protected abstract void buildChannelHandler(ChannelPipeline line);

    public abstract void stop();

    @Override
    public void destroy() {
        stop();
        group.shutdownGracefully();
    }
}
