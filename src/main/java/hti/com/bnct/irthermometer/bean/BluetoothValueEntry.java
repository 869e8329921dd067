/*
 * Decodes a thermometer data packet into a Celsius temperature and a battery flag. It also keeps a
 * copy of the raw bytes, which toString prints as hex.
 */
package hti.com.bnct.irthermometer.bean;

import hti.com.bnct.irthermometer.Config;
import hti.com.bnct.irthermometer.tools.CommonTools;

public class BluetoothValueEntry {

    public byte[] values;
    public float temperature;
    public Config.Unit unit;
    public Config.Battery battery;

    /*
    转换
     */
    public static BluetoothValueEntry parse(byte[] data){
        // A null packet, or one shorter than five bytes, yields null, so callers must check the
        // result.
        if(data == null || data.length < 5) return null;
        BluetoothValueEntry entry = new BluetoothValueEntry();
        entry.values = data.clone();
        // Bytes 1 and 2 form an unsigned little-endian value in tenths: 0x6E then 0x01 gives 366,
        // so 36.6.
        int result = ((data[2] & 0xFF) << 8) | (data[1] & 0xFF);
        entry.temperature = result / 10.0f;
        // The top bit of byte 3 selects the unit the reading arrived in, and the next bit selects
        // the battery state. The reading is then converted to Celsius, so unit is always UNIT_C on
        // return.
        entry.unit = (((data[3] & 0xFF) & 0b10000000) == 0 ? Config.Unit.UNIT_C : Config.Unit.UNIT_F);
        entry.battery = (((data[3] & 0xFF) & 0b01000000) == 0 ? Config.Battery.FULL : Config.Battery.LOW);
        entry.temperature = CommonTools.temperature_unit_convert(entry.temperature,entry.unit, Config.Unit.UNIT_C);
        entry.unit = Config.Unit.UNIT_C;
        return entry;
    }

    @Override
    public String toString() {
        return "温度：" + temperature + ", 单位：" + unit + ", 电量：" + battery + ",DATA = " + CommonTools.getBytesHex(values);
    }
}
