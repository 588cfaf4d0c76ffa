/*
 * Converts between raw channel bytes and DeviceMsg objects whose body is hex text under
 * MsgParam.HEX_MSG. Upstream, all readable bytes become one hex string in a code 999 message. That
 * message comes from the TESTT device named by the channel's client id and goes to the cloud.
 * Downstream, code 999 closes the target's cached channel and yields no bytes. Any other code
 * turns its hex text back into bytes.
 */
package com.valdanix.netty.hex.client;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.common.protocol.BusinessDataEnum;
import com.valdanix.common.protocol.ByteUtil;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.das.pojo.DeviceGuid;
import com.valdanix.device.util.netty.NettyUtil;
import com.valdanix.ncs.ISimpleMsgResolver;
import com.valdanix.ncs.bean.ChannelCache;
import com.valdanix.netty.hex.client.protocol.MsgParam;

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

    /**
     * 上行： 字节数组转成自己定义的协议消息
     */
    @Override
    public List<IMsg> bufToMsg(ChannelHandlerContext ctx, ByteBuffer buf) {
        List<IMsg> list = Lists.newArrayList();
        ByteBuf byteBuf = Unpooled.wrappedBuffer(buf);

        byte[] tmp = new byte[byteBuf.readableBytes()];
        // Reading drains the whole buffer, so each call yields exactly one message however many
        // bytes arrived.
        byteBuf.readBytes(tmp); // read msg to a byte array
        String hexStr = ByteUtil.bytesToHexString(tmp);

        Map<String, Object> params = Maps.newHashMap();
        params.put(MsgParam.HEX_MSG, hexStr);

        String clientId = NettyUtil.getClientId(ctx.channel());
        // Passing a null tag means addDeviceMsg sets no tag.
        addDeviceMsg(list, clientId, "999", params, null);
        return list;

    }

    /**
     * 下行： 协议消息转成字节数组
     */
    @Override
    public ByteBuffer msgToBuf(IMsg msg) {
        // 消息码999：关闭目标设备的连接，不发送数据
        if("999".equals(msg.getMsgCode())){
            // Type plus id is rebuilt, then the 5-character type prefix is stripped to get the
            // cache key; a device with no cached channel has nothing to close.
            String deviceId = msg.getTargetDeviceType()+msg.getTargetDeviceId();
            Channel channel = channelCache.get(deviceId.substring(5));
            if (channel != null) {
                channel.close();
            }
            return null;
        }
        // Any non-999 message must carry the hexMsg parameter; without it, toString throws a
        // NullPointerException.
        String hexStr = msg.getParams().get(MsgParam.HEX_MSG).toString();
        byte[] bodyBytes = ByteUtil.hexStringToBytes(hexStr);

        ByteBuffer byteBuffer = ByteBuffer.wrap(bodyBytes);
        // Leaves the buffer as if bodyBytes had just been written into it. For example, 4 bytes
        // give position 4 and limit 4, with nothing remaining until it is flipped.
        byteBuffer.position(byteBuffer.limit());
        return byteBuffer;
    }

    /**
     * Source is TESTT with the given id and target is the cloud device from DeviceGuid. paramMap
     * entries are copied into the message's own params. The tag is set to the enum name only when
     * e is non-null.
     */
    private void addDeviceMsg(List<IMsg> msgList, String deviceId, String msgCode, Map<String, Object> paramMap, BusinessDataEnum e) {
        DeviceMsg deviceMsg = DeviceMsg.newMsgToCloud();
        deviceMsg.setSourceDevice("TESTT", deviceId);
        deviceMsg.setTargetDevice(DeviceGuid.getCloudType(), DeviceGuid.getCloudNum());
        deviceMsg.setMsgCode(msgCode);
        deviceMsg.getParams().putAll(paramMap);
        if (e != null) {
            deviceMsg.setTag(e.name());
        }
        msgList.add(deviceMsg);
    }


}
