/*
 * Builds the content for function code 23, serial port data. pack writes a lead byte 0x10, the
 * time from param time, serial type 4 and port 0. It then appends a device frame chosen by param
 * type: rfid adds the espId bytes and two padding bytes, and hzWeight adds a weighing frame ending
 * in a CRC16. Any other type adds nothing after the port byte.
 */
package com.valdanix.netty.hex.client.protocol.packet;

import com.valdanix.common.protocol.ByteUtil;
import com.valdanix.common.protocol.packet.AbstractPacket;
import com.valdanix.netty.hex.client.util.SiFangCRC;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 串口数据
 *
 */
public class Packet0x23 extends AbstractPacket {

    public Packet0x23() {
        super("23");
    }

    @Override
    public byte[] pack() {
        ByteBuf buf = Unpooled.buffer();

        // 采集时间 7
        // ---年
        // ---月
        // ---日
        // ---时
        // ---分
        // ---秒
        // ---毫秒
        buf.writeByte(0x10);

        // time must be a non-null Long. Calendar splits it in the JVM's default time zone and
        // numbers months from 0, hence the +1: March is 2 and is written as 3.
        Long time = (Long) get("time");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        buf.writeShortLE(calendar.get(Calendar.YEAR));
        buf.writeByte(calendar.get(Calendar.MONTH) + 1);
        buf.writeByte(calendar.get(Calendar.DATE));
        buf.writeByte(calendar.get(Calendar.HOUR_OF_DAY));
        buf.writeByte(calendar.get(Calendar.MINUTE));
        buf.writeByte(calendar.get(Calendar.SECOND));
        buf.writeByte(0x0);

        // 串口类型 1
        buf.writeByte(0x4);

        // 串口号 1
        buf.writeByte(0x0);

        String type = (String) get("type");

        // Switching on a null String throws NullPointerException, so type is required.
        switch (type) {
        case "rfid":
            buildRfid(buf);
            break;

        case "hzWeight":
            buildHzWeight(buf);
            break;

        default:
            break;
        }

        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    private void buildHzWeight(ByteBuf buf) {
        
        // 帧头 4
        buf.writeBytes(new byte[] { (byte) 0xAA, (byte) 0x55, (byte) 0xA5, (byte) 0x5A });
        
        // 采集时间 6
        // ---年
        // ---月
        // ---日
        // ---时
        // ---分
        // ---秒
        Long time = (Long) get("time");
        // The pattern yields twelve digits, two for each field from year to second, and
        // hexStringToBytes turns them into the six time bytes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        String dateStr = sdf.format(new Date(time));
        buf.writeBytes(ByteUtil.hexStringToBytes(dateStr));
        
        // 毛重 2
        if(get("grossWeight") == null){
            buf.writeShortLE(0);
        }else{
            // Each weight is parsed as a double, cut toward zero and kept to its low 16 bits:
            // "12.7" gives 12 and 70000 gives 4464. A missing weight writes 0.
            buf.writeShortLE((int) Double.parseDouble(get("grossWeight").toString()));
        }
        
        // 皮重 2
        if(get("tareWeight") == null){
            buf.writeShortLE(0);
        }else{
            buf.writeShortLE((int) Double.parseDouble(get("tareWeight").toString()));
        }
        
        // 净重 2
        if(get("netWeight") == null){
            buf.writeShortLE(0);
        }else{
            buf.writeShortLE((int) Double.parseDouble(get("netWeight").toString()));
        }
        
        // 累计重量 4
        if(get("totalWeight") == null){
            buf.writeIntLE(0);
        }else{
            buf.writeIntLE((int) Double.parseDouble(get("totalWeight").toString()));
        }
        
        // 累计车数 4
        if(get("totalCount") == null){
            buf.writeIntLE(0);
        }else{
            // totalCount must be an Integer, because this cast unboxes without parsing.
            buf.writeIntLE((int) get("totalCount"));
        }
        
        // 液压转速  4
        buf.writeFloat(0);
        
        // 液压压力  4
        buf.writeFloat(0);
        
        // 燃油液位  4 
        buf.writeFloat(0);
        
        // 燃油转速  4
        buf.writeFloat(0);
        
        // The CRC16 input starts at index 0 of buf, so it also covers what pack wrote before this
        // frame. It is taken after every other field so that it covers them all.
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(0, bytes);

        // 校验和 2
        int check = SiFangCRC.getCRC16(bytes, 0, bytes.length);
        buf.writeShortLE(check);
    }

    private void buildRfid(ByteBuf buf) {
        String espId = (String) get("espId");
        buf.writeBytes(ByteUtil.hexStringToBytes(espId));
        // 填充2
        buf.writeBytes(new byte[] { 0x0, 0x0 });
    }

}
