/*
 * Holds one stored reading with its device address and time; compareTo orders readings by time
 * alone.
 */
package hti.com.bnct.irthermometer.bean;

import hti.com.bnct.irthermometer.Config;

/**
 * One stored reading. The value is in Celsius; the time is in milliseconds. Sorts oldest first.
 */
public class CollectEntry implements Comparable<CollectEntry> {
    private int id;
    private float value;
    private Config.Unit unit;
    private String mac;
    private long time;

    public void setId(int id) {
        this.id = id;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public Config.Unit getUnit() {
        return unit;
    }

    public void setUnit(Config.Unit unit) {
        this.unit = unit;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int compareTo(CollectEntry o) {
        // Long.compare avoids the overflow a subtraction of two times could cause; equal times
        // compare as 0 whatever their values.
        return Long.compare(time, o.time);
    }
}
