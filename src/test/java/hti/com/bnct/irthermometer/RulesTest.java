/*
 * Checks the pure rules with no test runner: how BluetoothValueEntry.parse turns frame bytes into
 * temperature, unit and battery, how BluetoothDeviceInfo maps rssi to a level and orders devices,
 * and how CommonTools converts between the two units.
 */
package hti.com.bnct.irthermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import hti.com.bnct.irthermometer.bean.BluetoothDeviceInfo;
import hti.com.bnct.irthermometer.bean.BluetoothValueEntry;
import hti.com.bnct.irthermometer.tools.CommonTools;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules under the jobs, with no phone: reading bytes, signal levels, unit conversion. */
public class RulesTest {

    @Test
    public void parse_reads_tenths_low_byte_first_in_celsius_with_the_battery_bit() {
        assertNull(BluetoothValueEntry.parse(null));
        // Four bytes are too few. Five is the shortest frame that parses.
        assertNull(BluetoothValueEntry.parse(new byte[]{0, 0x6F, 1, 0}));

        // Bytes 1 and 2 give 0x6F + 1·256 = 367 tenths, or 36.7. A byte 3 of 0 means Celsius and a
        // full battery.
        BluetoothValueEntry celsius = BluetoothValueEntry.parse(new byte[]{0, 0x6F, 1, 0, 0});
        assertEquals(36.7f, celsius.temperature, 0.001f);
        assertEquals(Config.Unit.UNIT_C, celsius.unit);
        assertEquals(Config.Battery.FULL, celsius.battery);

        // 986 tenths with bit 7 of byte 3: 98.6 °F, stored as 37.0 °C; bit 6: low battery.
        BluetoothValueEntry fahrenheit = BluetoothValueEntry.parse(new byte[]{0, (byte) 0xDA, 3, (byte) 0xC0, 0});
        assertEquals(37.0f, fahrenheit.temperature, 0.01f);
        assertEquals(Config.Unit.UNIT_C, fahrenheit.unit);
        assertEquals(Config.Battery.LOW, fahrenheit.battery);
    }

    private static BluetoothDeviceInfo info(int rssi) {
        BluetoothDeviceInfo info = new BluetoothDeviceInfo();
        info.rssi = rssi;
        return info;
    }

    @Test
    public void signal_levels_have_exclusive_bounds_and_sort_strongest_first() {
        // Each pair straddles a bound: -50, -65, -75 and -85 each fall to the lower level, so
        // level 5 needs an rssi above -50.
        int[] rssi = {-49, -50, -64, -65, -74, -75, -84, -85};
        BluetoothDeviceInfo.LEVEL[] levels = {BluetoothDeviceInfo.LEVEL.LEVEL_5, BluetoothDeviceInfo.LEVEL.LEVEL_4,
                BluetoothDeviceInfo.LEVEL.LEVEL_4, BluetoothDeviceInfo.LEVEL.LEVEL_3, BluetoothDeviceInfo.LEVEL.LEVEL_3,
                BluetoothDeviceInfo.LEVEL.LEVEL_2, BluetoothDeviceInfo.LEVEL.LEVEL_2, BluetoothDeviceInfo.LEVEL.LEVEL_1};
        for (int i = 0; i < rssi.length; i++) {
            assertEquals("rssi " + rssi[i], levels[i], info(rssi[i]).get_bluetooth_level());
        }

        // Within one level the given order stays.
        List<BluetoothDeviceInfo> devices = new ArrayList<>();
        // The levels are: -90 is 1, -60 and -55 are 4, and -40 is 5. Collections.sort is stable,
        // so -60 stays ahead of -55 even though it is weaker.
        for (int r : new int[]{-90, -60, -40, -55}) {
            devices.add(info(r));
        }
        Collections.sort(devices);
        int[] sorted = {-40, -60, -55, -90};
        for (int i = 0; i < sorted.length; i++) {
            assertEquals(sorted[i], devices.get(i).rssi);
        }
    }

    @Test
    public void conversions_between_celsius_and_fahrenheit() {
        assertEquals(98.6f, CommonTools.temperature_unit_convert(37f, Config.Unit.UNIT_C, Config.Unit.UNIT_F), 0.001f);
        assertEquals(37f, CommonTools.temperature_unit_convert(98.6f, Config.Unit.UNIT_F, Config.Unit.UNIT_C), 0.001f);
        // At -40 the two scales meet, so the value comes back unchanged.
        assertEquals(-40f, CommonTools.temperature_unit_convert(-40f, Config.Unit.UNIT_C, Config.Unit.UNIT_F), 0.001f);
        // With the same unit in and out, the value must come back exactly, hence the zero
        // tolerance.
        assertEquals(36.7f, CommonTools.temperature_unit_convert(36.7f, Config.Unit.UNIT_F, Config.Unit.UNIT_F), 0f);
    }
}
