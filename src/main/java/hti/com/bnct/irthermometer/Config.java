/*
 * Shared constants for the thermometer app: the update interval choices, temperature units and
 * battery states, the Bluetooth service and characteristic UUIDs with scan timings, the runtime
 * permissions asked for under one request code, and the naming and date pattern used when
 * exporting readings.
 */
package hti.com.bnct.irthermometer;

import android.Manifest;

public class Config {

    public enum UpdateInterval {
        Interval_1S(1),
        Interval_5S(5),
        Interval_10S(10),
        Interval_15S(15),
        Interval_30S(30),
        Interval_60S(60),
        Interval_120S(120);

        private int interval;

        UpdateInterval(int interval) {
            this.interval = interval;
        }

        public int getInterval() {
            return this.interval;
        }

        /**
         * The value is put into a fixed singular pattern, so Interval_30S gives "30 second".
         */
        public String get_interval_message() {
            return String.format("%d second", interval);
        }
    }

    public enum Unit {
        UNIT_C,
        UNIT_F
    }

    public enum Battery {
        FULL,
        LOW
    }

    public static final int BLUETOOTH_DEVICES_UPDATE_CYCLE = 3000;
    public static final int BLUETOOTH_SCAN_DEVICE_TIMEOUT = 2000;
    public static final String BLUETOOTH_TARGET_UUID = "00001910-0000-1000-8000-00805f9b34fb";
    public static final String BLUETOOTH_TARGET_READ_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String BLUETOOTH_TARGET_SEND_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String BLUETOOTH_TARGET_SEND_DESCRIPTORS_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    public static int PERMISSIONS_CODE = 1001;

    public static String[] permissions = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static final String EXPORT_EXCEL_SUFFIX = ".xls";

    /**
     * This is built when Config is first loaded, through the context that XApplication.onCreate
     * stores, so touching Config before that runs reads a null context and throws.
     */
    public static final String EXPORT_EXCEL_HEAD = XApplication.getAppContext().getString(R.string.app_name) + "_";

    /**
     * hh is the 12-hour clock, so the trailing a (AM/PM marker) is what tells morning from
     * afternoon.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd hh:mm:ss a";

}
