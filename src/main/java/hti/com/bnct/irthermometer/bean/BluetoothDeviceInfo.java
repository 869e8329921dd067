/*
 * Pairs a scanned Bluetooth device with its rssi and maps that signal strength to five levels.
 * compareTo orders devices by level, higher first, for the device list.
 */
package hti.com.bnct.irthermometer.bean;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceInfo implements Comparable<BluetoothDeviceInfo>{
    public BluetoothDevice device;
    public int rssi;

    /*
    比较器,用于蓝牙设备列表排序
     */
    @Override
    public int compareTo(BluetoothDeviceInfo o) {
        // Compares only levels, so devices in the same band are equal: rssi -55 and -64 both give
        // LEVEL_4.
        if (this.get_bluetooth_level().ordinal() > o.get_bluetooth_level().ordinal()) {
            return -1;
        } else if (this.get_bluetooth_level().ordinal() == o.get_bluetooth_level().ordinal()) {
            return 0;
        }else{
            return 1;
        }
    }

    /*
    获取蓝牙信号等级
     */
    public LEVEL get_bluetooth_level() {
        // Each threshold is strict: -50 gives LEVEL_4, not LEVEL_5, and -85 gives LEVEL_1.
        if (rssi > -50) {
            return LEVEL.LEVEL_5;
        } else if (rssi > -65) {
            return LEVEL.LEVEL_4;
        } else if (rssi > -75) {
            return LEVEL.LEVEL_3;
        } else if (rssi > -85) {
            return LEVEL.LEVEL_2;
        } else {
            return LEVEL.LEVEL_1;
        }
    }

    @Override
    public String toString() {
        return "[ MAC : " + device.getAddress() + ",Level = " + get_bluetooth_level() + "]";
    }

    public enum LEVEL{
        LEVEL_1,LEVEL_2,LEVEL_3,LEVEL_4,LEVEL_5
    }

}
