/*
 * Converts between raw bytes and messages. Inbound, each call copies every readable byte into one
 * hex string and returns a single code-999 DeviceMsg, sent from the vehic device named by the
 * channel's client id to the cloud. Outbound, msgToBuf either closes a device's channel for code
 * 999 or builds a frame. To build it, it finds a Packet0x<code> class by reflection, gives it the
 * message params, and wraps its content in a header, a length, a function code and a CRC32
 * trailer.
 */
package com.valdanix.netty.hex.client;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.common.protocol.BusinessDataEnum;
import com.valdanix.common.protocol.ByteUtil;
import com.valdanix.common.protocol.packet.AbstractPacket;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.das.pojo.DeviceGuid;
import com.valdanix.device.util.netty.NettyUtil;
import com.valdanix.ncs.ISimpleMsgResolver;
import com.valdanix.ncs.bean.ChannelCache;
import com.valdanix.ytj.protocol.util.CRC32Checksum;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MsgResolver implements ISimpleMsgResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(MsgResolver.class);
    
    @Autowired
    private ChannelCache channelCache;
    
    @Override
    public List<IMsg> bufToMsg(ChannelHandlerContext ctx, ByteBuffer buf) {
        LOGGER.info("the Method[bufToMsg] receive parameter is [buf[{}]]", buf);

        List<IMsg> list = Lists.newArrayList();
        ByteBuf byteBuf = Unpooled.wrappedBuffer(buf);
        byte[] tmp = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(tmp);
        String hexStr = ByteUtil.bytesToHexString(tmp);

        Map<String, Object> params = Maps.newHashMap();
        params.put("hexMsg", hexStr);

        String clientId = NettyUtil.getClientId(ctx.channel());

        addDeviceMsg(list, clientId, "999", params, null);

        return list;
    }

    @Override
    public ByteBuffer msgToBuf(IMsg msg) {

        LOGGER.info("the Method[msgToBuf] receive parameter is [msg[{}]]", msg);
        // Code "999" on the way out closes the device's channel, if one is cached, instead of
        // encoding bytes, and returns null so nothing is written.
        if("999".equals(msg.getMsgCode())){
        	 //关闭客户端连接
        	String deviceId = msg.getTargetDeviceType()+msg.getTargetDeviceId();
        	// ClientService caches the channel under the whole deviceId, type plus id.
        	Channel channel = channelCache.get(deviceId);
        	if (channel != null)
        		channel.close();
             return null;
         }
        
        // A missing runningNum reaches parseInt as the string "null" and throws, and only the low
        // 16 bits of the number are written.
        ByteBuf buf = Unpooled.buffer();
        //固定头 1
        buf.writeByte(0x3);
        //应答标记 0
        buf.writeByte(0x0);
        //运行编号 2
        buf.writeShortLE(Integer.parseInt(String.valueOf(msg.getParams().get("runningNum"))));

        // The total length counts 11 fixed bytes (1 header, 1 flag, 2 running number, 2 length, 1
        // code, 4 CRC) plus the content. For example, 20 content bytes give 31, which matches the
        // length field that SimpleClient's frame decoder reads at offset 4.
        byte[] content = getContent(msg);
        // no packet class for the code: nothing is written
        if (content == null)
            return null;
        
        //数据包总字节数 2
        buf.writeShortLE(content.length + 11);
        
        //功能码
        buf.writeByte(ByteUtil.hexStringToBytes(msg.getMsgCode())[0]); 
        
        //数据内容
        buf.writeBytes(content);
        
        // getBytes copies from index 0 without moving the reader index, so the CRC32 covers the
        // header through the content and the buffer still holds every byte for nioBuffer.
        byte[] checksumBytes = new byte[buf.readableBytes()];
        buf.getBytes(0, checksumBytes);
        //crc32
        int calcCRC32Int = CRC32Checksum.getCRC32(checksumBytes, 0, checksumBytes.length);
        buf.writeIntLE(calcCRC32Int);

        // Once the position is moved to the limit, remaining() is zero until the caller flips the
        // buffer.
        ByteBuffer byteBuffer = buf.nioBuffer();
        byteBuffer.position(byteBuffer.limit());
        return byteBuffer;
    }

    private byte[] getContent(IMsg msg) {

        AbstractPacket bPacket = getPacketInstance(msg.getMsgCode());

        if (bPacket == null)
            return null;

        bPacket.setParamMap(msg.getParams());

        return bPacket.pack();
    }

    /**
     * The class is found by name, so "33" maps to Packet0x33 in the packet package. A missing
     * class, a failed instantiation or a class that is not an AbstractPacket is logged and yields
     * null.
     */
    private AbstractPacket getPacketInstance(String msgCode) {
        AbstractPacket bPacket = null;
        String packageName = "com.valdanix.netty.hex.client.protocol.packet";
        String className = packageName + ".Packet0x" + msgCode;

        try {
            bPacket = (AbstractPacket) Class.forName(className).newInstance();
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return bPacket;
    }

    /**
     * The source type is fixed to vehic with deviceId as its number, and the target is the cloud.
     * The tag is set only when an enum is passed, and bufToMsg always passes null.
     */
    private void addDeviceMsg(List<IMsg> msgList, String deviceId, String msgCode, Map<String, Object> paramMap,
            BusinessDataEnum e) {
        DeviceMsg deviceMsg = DeviceMsg.newMsgToCloud();
        deviceMsg.setSourceDevice("vehic", deviceId);
        deviceMsg.setTargetDevice(DeviceGuid.getCloudType(), DeviceGuid.getCloudNum());

        deviceMsg.setMsgCode(msgCode);
        deviceMsg.getParams().putAll(paramMap);
        if (e != null)
            deviceMsg.setTag(e.name());
        
        msgList.add(deviceMsg);
    }

}
