package com.valdanix.stubs;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;

/**
 * Stand-in for the remote platform that the clients talk to: listens on one TCP and one UDP port
 * of this machine, prints each read as hex with its peer and writes the same bytes back.
 */
public class EchoServer implements AutoCloseable {

    private final EventLoopGroup group = new NioEventLoopGroup();
    private final Channel tcp;
    private final Channel udp;

    /** Port 0 takes a free TCP port; UDP listens on the same number. */
    public EchoServer(int port) throws InterruptedException {
        Echo echo = new Echo();
        tcp = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(echo)
                .bind("127.0.0.1", port).sync().channel();
        udp = new Bootstrap().group(group).channel(NioDatagramChannel.class).handler(echo)
                .bind("127.0.0.1", getPort()).sync().channel();
    }

    public int getPort() {
        return ((InetSocketAddress) tcp.localAddress()).getPort();
    }

    @Override
    public void close() {
        tcp.close();
        udp.close();
        group.shutdownGracefully();
    }

    public static void main(String[] args) throws InterruptedException {
        EchoServer server = new EchoServer(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        System.out.println("echo server on 127.0.0.1:" + server.getPort() + " (tcp and udp)");
        server.tcp.closeFuture().sync();
    }

    @Sharable
    private static class Echo extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof DatagramPacket packet) {
                print("udp", packet.sender(), packet.content());
                ctx.writeAndFlush(new DatagramPacket(packet.content(), packet.sender()));
            } else {
                print("tcp", ctx.channel().remoteAddress(), (ByteBuf) msg);
                ctx.writeAndFlush(msg);
            }
        }

        private static void print(String kind, Object peer, ByteBuf bytes) {
            System.out.println(kind + " " + peer + " " + ByteBufUtil.hexDump(bytes).toUpperCase());
        }
    }
}
