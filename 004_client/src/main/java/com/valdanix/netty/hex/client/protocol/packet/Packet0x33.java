/*
 * Builds the content for function code 33, a GPS report, from the message params. The block from
 * satellite count to altitude is written only when gpsValid holds, and the length byte written
 * before the time follows that choice. The remaining fields are written unconditionally, with
 * mileage, status and fuel fixed at zero.
 */
package com.valdanix.netty.hex.client.protocol.packet;

import com.valdanix.common.protocol.packet.AbstractPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Calendar;

public class Packet0x33 extends AbstractPacket {

    public Packet0x33() {
        super("33");
    }

    @Override
    public byte[] pack() {
        ByteBuf buf = Unpooled.buffer();

        // 事件报表代码 1
        buf.writeByte(0x0);

        // 附加数据长度 1
        Object param = get("gpsValid");
        // A missing gpsValid counts as true; any other value counts as true only if its text is
        // "true", ignoring case. 0x1b and 0x8 differ by 19, the byte size of the GPS block.
        boolean gpsValid = param == null ? true : Boolean.parseBoolean(param.toString());
        int gpsDataLength = gpsValid ? 0x1b : 0x8;
        buf.writeByte(gpsDataLength);

        // 采集时间 7
        // ---年
        // ---月
        // ---日
        // ---时
        // ---分
        // ---秒
        Long time = (Long) get("gps_datetime");
        // gps_datetime must be a non-null Long. Its seven time bytes use the default time zone,
        // with months written from 1.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        buf.writeShortLE(calendar.get(Calendar.YEAR));
        buf.writeByte(calendar.get(Calendar.MONTH) + 1);
        buf.writeByte(calendar.get(Calendar.DATE));
        buf.writeByte(calendar.get(Calendar.HOUR_OF_DAY));
        buf.writeByte(calendar.get(Calendar.MINUTE));
        buf.writeByte(calendar.get(Calendar.SECOND));

        double speed = 0;

        if (gpsValid) {
            // 卫星数 1
            buf.writeByte((int) get("gps_num"));

            // 纬度 4
            double lat = Double.parseDouble(get("gps_latitude").toString());
            // Degrees times 600000 give ten-thousandths of a minute, which are truncated and then
            // doubled by the shift: 30.5 becomes 18300000 and then 36600000.
            buf.writeIntLE((int) (lat * 10000 * 60) << 1);
            
            // 经度 4
            double lng = Double.parseDouble(get("gps_longitude").toString());
            buf.writeIntLE((int) (lng * 10000 * 60) << 1);
            
            // 速度-总线 4
            speed = Double.parseDouble(get("gps_speed").toString());
            // Bus speed is stored in thousandths, so 45.6 gives 45600. The later GPS speed field
            // keeps only the whole part, 45, or 0 when there is no GPS block.
            buf.writeIntLE((int) (speed * 1000));
            
            // 方向 2
            double direction = Double.parseDouble(get("gps_direction").toString());
            buf.writeShortLE((int) (direction * 10));
            
            // 海拔 4
            double altitude = Double.parseDouble(get("gps_altitude").toString());
            buf.writeIntLE((int) (altitude * 10));
        }

        // 速度-GPS 2
        buf.writeShortLE((int) speed);
        
        // 车辆里程 4
        buf.writeIntLE(0);
        
        // GPS里程 4
        buf.writeIntLE(0);
        
        // 状态2字节 1
        buf.writeByte(0);
        
        // 状态4字节 8
        buf.writeLongLE(0);
        
        // 模拟IO(系统内部电压) 4
        boolean ignition = (boolean) get("ignition");
        // ignition and isNewValue must be non-null Booleans, or their casts throw.
        if (ignition) {
            buf.writeIntLE(0x40);
        }
        else {
            buf.writeIntLE(0x0);
        }

        // remainVal is truncated to an int and written twice, before and after the count and a
        // zero short.
        int remainVal = (int) Double.parseDouble(get("remainVal").toString());
        buf.writeShortLE(remainVal);

        boolean isNewValue = (boolean) get("isNewValue");
        buf.writeByte(isNewValue ? 1 : 0);

        if(get("count") == null){
            buf.writeIntLE(0);
        }else{
            buf.writeIntLE((int)get("count"));
        }
        
        buf.writeShortLE(0);
        
        buf.writeShortLE(remainVal);

        // 油耗A
        buf.writeIntLE(0);

        // 油耗B
        buf.writeIntLE(0);

        // 油耗C
        buf.writeIntLE(0);

        // 油耗D
        buf.writeIntLE(0);

        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }
}
