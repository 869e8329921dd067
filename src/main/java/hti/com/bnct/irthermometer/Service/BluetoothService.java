/*
 * Finds the thermometer by an LE scan, connects to it over GATT, turns on notifications of its
 * reading characteristic and parses each notified value for the one registered callback. A scan
 * collects devices by address, and a repeating task on the main looper prunes the stale ones and
 * reports the rest every update cycle; connecting stops that scan. A connection steps through the
 * state change, service discovery and the descriptor write, and only the last success marks the
 * device connected. GATT callbacks arrive off the main thread, so every report goes out through
 * the main-looper handler. init_bluetooth must run before scanning or connecting, or both do
 * nothing.
 */
package hti.com.bnct.irthermometer.Service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.activity.result.ActivityResultLauncher;

import hti.com.bnct.irthermometer.Config;
import hti.com.bnct.irthermometer.bean.BluetoothDeviceInfo;
import hti.com.bnct.irthermometer.bean.BluetoothValueEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Bound service that scans for the thermometer over Bluetooth LE, connects to it and hands each
 * notified reading on. Every callback arrives on the main thread.
 */
public class BluetoothService extends Service {

    /**
     * Connection steps posted to the callback: FAILED is sent when an attempt never reached the
     * connected state, DISCONNECT when a device that had reached it drops.
     */
    public enum BluetoothConnect {
        BLE_CONNECT_START,
        BLE_CONNECT_FAILED,
        BLE_CONNECTED,
        BLE_DISCONNECT
    }

    /**
     * on_bluetooth_devices gets a fresh copy of the list every update cycle while scanning;
     * on_bluetooth_entry gets only values that parsed.
     */
    public interface BluetoothCallback {
        void on_bluetooth_devices(List<BluetoothDeviceInfo> devices);

        void on_bluetooth_connect(BluetoothConnect connect);

        void on_bluetooth_entry(BluetoothValueEntry entry);
    }

    /**
     * Hands bound clients this same instance, so every client shares its scan list, its GATT
     * client and its callback.
     */
    public class BluetoothServiceBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    private final BluetoothServiceBinder binder = new BluetoothServiceBinder();
    /**
     * Runs the device update cycle and delivers every callback, including those raised on GATT
     * threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothCallback bluetooth_callback;
    private BluetoothAdapter bluetooth_adapter;

    // Scanned devices by MAC, with the time each was last heard.
    private final Map<String, BluetoothDeviceInfo> scan_devices = new LinkedHashMap<>();
    /**
     * Always holds the same keys as scan_devices: both are cleared together when a scan starts and
     * pruned together in devices_update.
     */
    private final Map<String, Long> scan_seen_times = new HashMap<>();
    /**
     * Keeps a second start from registering the scan callback twice and lets stop return early
     * when no scan is running.
     */
    private boolean scaning = false;

    /**
     * The one live GATT client; a new connect closes the previous one before replacing it.
     */
    private BluetoothGatt bluetooth_gatt;
    /**
     * The device being connected; it becomes connected_device only when the notification
     * descriptor write succeeds.
     */
    private BluetoothDeviceInfo connecting_device;
    /**
     * Written on the GATT callback thread and read by clients on the main thread, hence volatile;
     * null until the whole connect sequence has succeeded.
     */
    private volatile BluetoothDeviceInfo connected_device;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unbound by its last client: the scan and the thermometer's connection end with it.
        bluetooth_stop_scaning();
        if (bluetooth_gatt != null) {
            bluetooth_gatt.close();
        }
        super.onDestroy();
    }

    public void set_bluetooth_callback(BluetoothCallback callback) {
        this.bluetooth_callback = callback;
    }

    /**
     * Returns false when the phone lacks Bluetooth LE or has no adapter; the adapter stays null
     * then, which makes scanning a no-op.
     */
    public boolean init_bluetooth() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetooth_adapter = manager == null ? null : manager.getAdapter();
        return bluetooth_adapter != null;
    }

    /**
     * False as well when init_bluetooth has not found an adapter.
     */
    public boolean bluetooth_is_enable() {
        return bluetooth_adapter != null && bluetooth_adapter.isEnabled();
    }

    public void bluetooth_enable(ActivityResultLauncher<Intent> launcher) {
        launcher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    /**
     * A null adapter or scanner leaves the call with no effect and no error, so callers cannot
     * tell whether a scan started.
     */
    public void bluetooth_scaning() {
        BluetoothLeScanner scanner = bluetooth_adapter == null ? null : bluetooth_adapter.getBluetoothLeScanner();
        if (scaning || scanner == null) {
            return;
        }
        // Each scan starts from an empty list, so devices from an earlier scan never reappear
        // unless they advertise again.
        scan_devices.clear();
        scan_seen_times.clear();
        scaning = true;
        scanner.startScan(scan_callback);
        // The first list is reported one update cycle after the start, not at once.
        handler.postDelayed(devices_update, Config.BLUETOOTH_DEVICES_UPDATE_CYCLE);
    }

    public void bluetooth_stop_scaning() {
        // Removed before the flag check so a pending update is cancelled even when no scan is
        // running.
        handler.removeCallbacks(devices_update);
        if (!scaning) {
            return;
        }
        scaning = false;
        // The adapter is non-null here: scaning becomes true only after a scanner was obtained
        // from it.
        BluetoothLeScanner scanner = bluetooth_adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scan_callback);
        }
    }

    public void bluetooth_connect(BluetoothDeviceInfo info) {
        // The scan stops first, so the device list no longer updates during a connection attempt.
        bluetooth_stop_scaning();
        post_connect(BluetoothConnect.BLE_CONNECT_START);
        if (bluetooth_gatt != null) {
            bluetooth_gatt.close();
        }
        // Cleared at once so get_connected_bluetooth_device reads null for the whole attempt, even
        // when it replaces a working connection.
        connected_device = null;
        connecting_device = info;
        // autoConnect false asks for a direct connection attempt; the result arrives in
        // gatt_callback.onConnectionStateChange.
        bluetooth_gatt = info.device.connectGatt(this, false, gatt_callback);
        if (bluetooth_gatt == null) {
            post_connect(BluetoothConnect.BLE_CONNECT_FAILED);
        }
    }

    public BluetoothDeviceInfo get_connected_bluetooth_device() {
        return connected_device;
    }

    private final ScanCallback scan_callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A device seen again replaces its entry with the latest rssi; in the LinkedHashMap it
            // keeps its first-seen position, so the list order is discovery order.
            BluetoothDeviceInfo info = new BluetoothDeviceInfo();
            info.device = result.getDevice();
            info.rssi = result.getRssi();
            scan_devices.put(info.device.getAddress(), info);
            scan_seen_times.put(info.device.getAddress(), SystemClock.elapsedRealtime());
        }
    };

    /**
     * Every update cycle, drops the devices not heard within the scan timeout and hands on the
     * rest.
     */
    private final Runnable devices_update = new Runnable() {
        @Override
        public void run() {
            // Elapsed realtime keeps counting through deep sleep and never jumps with the wall
            // clock, so the timeout compares like with like.
            long now = SystemClock.elapsedRealtime();
            Iterator<Map.Entry<String, Long>> seen = scan_seen_times.entrySet().iterator();
            while (seen.hasNext()) {
                Map.Entry<String, Long> entry = seen.next();
                // A device last heard at 1000 ms with the clock at 1000 +
                // BLUETOOTH_SCAN_DEVICE_TIMEOUT + 1 is dropped; one heard exactly the timeout ago
                // stays.
                if (now - entry.getValue() > Config.BLUETOOTH_SCAN_DEVICE_TIMEOUT) {
                    scan_devices.remove(entry.getKey());
                    // Removes through the iterator; removing from the map inside the loop would
                    // throw ConcurrentModificationException.
                    seen.remove();
                }
            }
            if (bluetooth_callback != null) {
                bluetooth_callback.on_bluetooth_devices(new ArrayList<>(scan_devices.values()));
            }
            // Reposts itself without end; only removeCallbacks in bluetooth_stop_scaning breaks
            // the cycle.
            handler.postDelayed(this, Config.BLUETOOTH_DEVICES_UPDATE_CYCLE);
        }
    };

    private final BluetoothGattCallback gatt_callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A successful link is only the first step: the next one happens in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) {
                    connect_failed(gatt);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Tells a drop of a working connection from an attempt that never finished:
                // connected_device is set only after the descriptor write.
                boolean was_connected = connected_device != null;
                connected_device = null;
                gatt.close();
                post_connect(was_connected ? BluetoothConnect.BLE_DISCONNECT : BluetoothConnect.BLE_CONNECT_FAILED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Each lookup depends on the one before, so a missing service, characteristic or
            // descriptor leaves descriptor null and fails the connection.
            BluetoothGattService service = gatt.getService(UUID.fromString(Config.BLUETOOTH_TARGET_UUID));
            BluetoothGattCharacteristic characteristic = service == null ? null
                    : service.getCharacteristic(UUID.fromString(Config.BLUETOOTH_TARGET_READ_UUID));
            BluetoothGattDescriptor descriptor = characteristic == null ? null
                    : characteristic.getDescriptor(UUID.fromString(Config.BLUETOOTH_TARGET_SEND_DESCRIPTORS_UUID));
            if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null) {
                connect_failed(gatt);
                return;
            }
            // Notifications need both steps: the local enable routes them to this callback, and
            // the descriptor write tells the thermometer to send them.
            gatt.setCharacteristicNotification(characteristic, true);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) {
                connect_failed(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connect_failed(gatt);
                return;
            }
            // The only place a device becomes connected, so BLE_CONNECTED follows a confirmed
            // notification setup.
            connected_device = connecting_device;
            post_connect(BluetoothConnect.BLE_CONNECTED);
        }

        // Older Android calls this form and the value is read from the characteristic; Android 13
        // and later call the form below with the value passed in.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            post_entry(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            post_entry(value);
        }
    };

    /**
     * Closes the client so it no longer holds a connection, then reports the failure.
     */
    private void connect_failed(BluetoothGatt gatt) {
        gatt.close();
        post_connect(BluetoothConnect.BLE_CONNECT_FAILED);
    }

    /**
     * The callback field is read when the post runs, so a callback cleared or replaced meanwhile
     * decides who is told.
     */
    private void post_connect(BluetoothConnect connect) {
        handler.post(() -> {
            if (bluetooth_callback != null) {
                bluetooth_callback.on_bluetooth_connect(connect);
            }
        });
    }

    private void post_entry(byte[] value) {
        // Parses on the calling thread; a value that does not parse, giving null, is dropped and
        // never reaches the callback.
        BluetoothValueEntry entry = BluetoothValueEntry.parse(value);
        if (entry == null) {
            return;
        }
        handler.post(() -> {
            if (bluetooth_callback != null) {
                bluetooth_callback.on_bluetooth_entry(entry);
            }
        });
    }
}
