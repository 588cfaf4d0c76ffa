/*
 * Opens asynchronous outbound TCP connections on one NIO event loop group, which is created after
 * injection and shut down on destroy. Each connect builds a Bootstrap whose pipeline runs inbound
 * bytes through an idle timer, a frame decoder, the message decoder and a per-connection
 * SimpleClientHandler, with the encoder last. The ConnectionManager learns the connect outcome as
 * the future's listener.
 */
package com.valdanix.netty.hex.client;

import com.valdanix.ncs.SimpleDecoder;
import com.valdanix.ncs.SimpleEncoder;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.nio.ByteOrder;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SimpleClient {
	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleClient.class);
	private EventLoopGroup group;
	
	public static final String MSG_DECODER_HANDLER_NAME = "msgDecoderHandler";
	public static final String FRAME_DECODER_HANDLER_NAME = "frameDecoderHandler";
	public static final String MSG_ENCODER_HANDLER_NAME = "msgEncoderHandler";
	private static final int FRAME_MAX_LENGTH = 1000;
	
	@Autowired
	protected SimpleDecoder simpleDecoder;
	@Autowired
	protected SimpleEncoder simpleEncoder;
	
	@Value("${readIdleTime:150}")
	private int readIdleTime;
	
	@PostConstruct
	public void init(){
		group = new NioEventLoopGroup();
	}
	
	@PreDestroy
	public void destroy(){
		LOGGER.info("destroy init....");
		if(group != null){
			group.shutdownGracefully();
		}
	}
	
	protected ByteToMessageDecoder getFrameDecoder() {
	    // The length field is 2 bytes little-endian at offset 4. With adjustment -6 a frame spans
	    // 4 + 2 + value - 6 = value bytes, so a value of 31 gives a 31-byte frame. Frames longer
	    // than 1000 bytes raise TooLongFrameException.
	    return new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN, FRAME_MAX_LENGTH, 4, 2, -6, 0, false);
	}
	
	public void connect(final ConnectionManager cm) throws Exception {
		Bootstrap b = new Bootstrap();
		b.group(group).channel(NioSocketChannel.class).option(ChannelOption.SO_KEEPALIVE, true)
				.remoteAddress(cm.getTargetServiceAddr()).handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) throws Exception {
						LOGGER.info("client[{}] channel[{}] was registered, configure the ChannelPipeline",
								cm.getClientId(),ch);
						
						// readIdleTime is in seconds. After that long with no read, an
						// IdleStateEvent reaches SimpleClientHandler and then the
						// ConnectionManager.
						IdleStateHandler idleHandler = new IdleStateHandler(readIdleTime, 0, 0);
						ch.pipeline().addLast("idleStateHandler", idleHandler);
						ch.pipeline().addLast(FRAME_DECODER_HANDLER_NAME, getFrameDecoder());
						// The same decoder and encoder instances join every channel's pipeline,
						// which Netty allows only for handlers marked @Sharable.
						ch.pipeline().addLast(MSG_DECODER_HANDLER_NAME, simpleDecoder);
						ch.pipeline().addLast("inboundMsgHandler", new SimpleClientHandler(cm));
						// Because the encoder sits after the client handler, it sees writes that
						// start at the channel's tail; a ctx.write from the handler's own context
						// would skip it.
						ch.pipeline().addLast(MSG_ENCODER_HANDLER_NAME, simpleEncoder);
					}
				});

		ChannelFuture cf = b.connect();
		cf.addListener(cm);
	}
	
	
}
