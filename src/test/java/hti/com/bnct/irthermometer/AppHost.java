/*
 * Base for the app's Robolectric tests that sets up a phone with Bluetooth LE on and binds the
 * real BluetoothService. Before each test, phone() prepares the features, the bound service and
 * the export file's stream; after each, process_ends() clears the statics that would otherwise
 * carry state into the next test. Tests start the launcher activity, answer the permission
 * request, then drive the screen with taps found by visible text. idle advances the main looper in
 * 100 ms steps and draws the current screen, so posted work and layout happen as they would on a
 * device. Helpers fake scan results, a GATT service with the thermometer's characteristic, and
 * notified readings.
 */
package hti.com.bnct.irthermometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.BaseDialog;

import hti.com.bnct.irthermometer.Service.BluetoothService;
import hti.com.bnct.irthermometer.bean.CollectEntry;
import hti.com.bnct.irthermometer.database.CollectDatabase;
import hti.com.bnct.irthermometer.tools.ShareHelper;
import hti.com.bnct.irthermometer.ui.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;

/**
 * Plays the phone for the app: Bluetooth LE present and on, the real BluetoothService bound as
 * Android binds it, the launcher's start, the user's taps and answers.
 */
public abstract class AppHost {
    protected Application app;
    /** What the app writes to the MediaStore file that an export creates. */
    protected static final Uri EXPORT_URI = Uri.parse("content://media/external/file/1");
    /**
     * Collects every byte the app writes to EXPORT_URI, so a test can check that an export wrote
     * something.
     */
    protected final ByteArrayOutputStream written = new ByteArrayOutputStream();
    protected ActivityController<? extends Activity> controller;

    @Before
    public void phone() {
        // The adapter enabled below is the one the service gets from its BluetoothManager, so
        // setEnabled decides bluetooth_is_enable.
        app = RuntimeEnvironment.getApplication();
        // A phone's screen draws 60 frames a second.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // setupService creates the real service; registering its binder makes the app's
        // bindService connect to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                Robolectric.setupService(BluetoothService.class).onBind(null));
        shadowOf(app.getContentResolver()).registerOutputStream(EXPORT_URI, written);
    }

    /** The app's static state lives as long as its process: each test is a fresh process. */
    @After
    public void process_ends() throws Exception {
        // The helper's preferences sit in a static field; cleared with commit, which writes at
        // once, so a saved MAC does not leak into the next test.
        Field share = ShareHelper.class.getDeclaredField("share");
        share.setAccessible(true);
        ((SharedPreferences) share.get(null)).edit().clear().commit();
        // Nulled so the next test creates the application context and database singleton again.
        set_static(XApplication.class, "global_context");
        set_static(CollectDatabase.class, "instance");
        // DialogX keeps its dialogs in statics too: a tip still up must not carry into the next test.
        BaseDialog.cleanAll();
        set_static(WaitDialog.class, "me");
    }

    /**
     * Sets the named static field to null; a renamed field throws NoSuchFieldException and fails
     * the test in teardown.
     */
    private static void set_static(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Starts the manifest's launcher activity, as the phone's launcher does. */
    protected HomeActivity start() throws Exception {
        // The launcher activity comes from the manifest, so the test follows the same entry as the
        // phone's launcher; the final cast fails if it is not HomeActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> c = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, resume and makes the window visible; screen is set so idle
        // draws this activity.
        controller = Robolectric.buildActivity(c, launch).setup();
        screen = controller.get();
        idle(500);
        return (HomeActivity) controller.get();
    }

    protected HomeActivity start_granted() throws Exception {
        return grant(start());
    }

    /** The user grants every permission that the activity asked for and the phone knows. */
    protected HomeActivity grant(HomeActivity home) {
        // Answers the last permission request the activity made, in the order it asked.
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            // Android before 12 has no BLUETOOTH_SCAN or BLUETOOTH_CONNECT to grant.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && asked[i].matches(".*BLUETOOTH_(SCAN|CONNECT)")) {
                // Every other entry keeps the array's default 0, which is PERMISSION_GRANTED, and
                // the app also holds the permission.
                results[i] = PackageManager.PERMISSION_DENIED;
            } else {
                shadowOf(app).grantPermissions(asked[i]);
            }
        }
        // Delivers the answer straight to the activity with the request code it used, as the
        // system's permission screen would.
        home.onRequestPermissionsResult(Config.PERMISSIONS_CODE, asked, results);
        idle(500);
        // Drains the started-activity queue so a test's later getNextStartedActivity sees only
        // activities started after the grant.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // The permission request was the system's screen, now gone.
        }
        return home;
    }

    /** The activity on the screen: the screen draws it ten times a second. */
    protected static Activity screen;

    /**
     * Walks in 100 ms steps up to ms inclusive: idle(250) idles 100, 100 and 50 ms, drawing after
     * each; idle(0) idles 0 ms and draws once.
     */
    protected static void idle(long ms) {
        for (long t = 0; t <= ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
            View window = screen == null ? null : screen.getWindow().getDecorView();
            // A window not yet laid out has width 0 and cannot be drawn into a bitmap, so drawing
            // waits until layout has run.
            if (window != null && window.getWidth() > 0) {
                window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** The last shown view with this text: a dialog's views come after the screen's. */
    protected static TextView find(Activity a, String text) {
        // Starts at the decor view so dialogs attached to this activity's window are searched as
        // well.
        return find(a.getWindow().getDecorView(), text, null);
    }

    /**
     * Visits views depth first in child order and overwrites found on each match, so the last
     * match in that order wins; hidden views never match.
     */
    private static TextView find(View v, String text, TextView found) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            found = (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found = find(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
        return found;
    }

    /** The user's finger touches the view that shows this text and lifts. */
    protected static void tap(Activity a, int text) {
        tap(a, a.getString(text));
    }

    protected static void tap(Activity a, String text) {
        // A missing or hidden view fails the test with its text rather than a
        // NullPointerException.
        View v = find(a, text);
        if (v == null) {
            throw new AssertionError("not shown: " + text);
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The touch goes to the centre of the view in window coordinates, so whatever is drawn on
        // top there receives it, as on a screen.
        tap_at(a, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    protected static void tap_at(Activity a, float x, float y) {
        // Down and up at one point 50 ms apart count as a click, not a long press or a drag.
        long down = SystemClock.uptimeMillis();
        View window = a.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // One second lets click handlers, posted work and dialog animations settle before the test
        // looks again.
        idle(1000);
    }

    /** The chooser that a share opens offers the exported file to apps that take Excel files. */
    protected static void assert_offers_export(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent; the checks expect the export's MIME type
        // and the file that phone() registered.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.ms-excel", send.getType());
        assertEquals(EXPORT_URI, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    protected static final String MAC = "A4:C1:38:5E:00:01";

    /** A reading stored earlier, as HomeActivity stores them. */
    protected static void store(String mac, long time, float celsius) {
        // Inserts straight into the database singleton the app reads, bypassing the Bluetooth
        // path; the time is in milliseconds.
        CollectEntry entry = new CollectEntry();
        entry.setValue(celsius);
        entry.setUnit(Config.Unit.UNIT_C);
        entry.setMac(mac);
        entry.setTime(time);
        CollectDatabase.getInstance().insert(entry);
    }

    protected BluetoothLeScanner scanner() {
        // The scanner whose shadow records the scans and callbacks the service registers.
        return app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
    }

    protected static BluetoothDevice device(String mac, String name) {
        // A null name is allowed and is how a test makes a device that advertises no name.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** The devices advertise, each every half second with its rssi, for three seconds. */
    protected void advertise(BluetoothDevice[] devices, int[] rssi) {
        // Six rounds at 500 ms apart give three seconds; each round feeds every registered scan
        // callback one result per device, stamped now, so none is older than 500 ms at the end.
        for (int t = 0; t < 6; t++) {
            for (int i = 0; i < devices.length; i++) {
                for (ScanCallback callback : shadowOf(scanner()).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            new ScanResult(devices[i], null, rssi[i], SystemClock.elapsedRealtimeNanos()));
                }
            }
            idle(500);
        }
    }

    /** The thermometer's GATT service: the notified characteristic with its configuration descriptor. */
    protected static BluetoothGattService thermometer_service() {
        // Built from the same Config UUIDs the service looks up, so discovery finds the service,
        // characteristic and descriptor it needs.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(Config.BLUETOOTH_TARGET_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(UUID.fromString(Config.BLUETOOTH_TARGET_READ_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(Config.BLUETOOTH_TARGET_SEND_DESCRIPTORS_UUID),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        return service;
    }

    /** The user opens the home screen's menu and picks the item. */
    protected static void menu(HomeActivity home, int item) {
        tap(home, "Menu");
        tap(home, item);
    }

    /** Menu, then Devices, then a tap on the thermometer's row: returns its GATT client. */
    protected BluetoothGatt tap_thermometer(HomeActivity home, BluetoothDevice thermometer) {
        // Opening Devices starts the scan; the row is tapped by its MAC text after three seconds
        // of advertising, and the first GATT client the device recorded is the one connectGatt
        // made.
        menu(home, R.string.home_menu_devices);
        advertise(new BluetoothDevice[]{thermometer}, new int[]{-55});
        tap(home, thermometer.getAddress());
        return shadowOf(thermometer).getBluetoothGatts().get(0);
    }

    /** Connects the home screen to a thermometer that accepts, as the user does. */
    protected BluetoothGatt connect(HomeActivity home) {
        BluetoothGatt gatt = tap_thermometer(home, device(MAC, "Thermometer"));
        // The service is made discoverable before the connection is announced, so the discovery
        // that follows the connected state finds it.
        shadowOf(gatt).addDiscoverableService(thermometer_service());
        shadowOf(gatt).notifyConnection(MAC);
        // Three seconds lets the connect steps run and their posted reports reach the home screen.
        idle(3000);
        return gatt;
    }

    /** The thermometer notifies one reading. */
    protected static void reading(BluetoothGatt gatt, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each int is narrowed to a byte, so 0xFF becomes -1 as Java's cast does.
            value[i] = (byte) bytes[i];
        }
        BluetoothGattCharacteristic read = gatt.getService(UUID.fromString(Config.BLUETOOTH_TARGET_UUID))
                .getCharacteristic(UUID.fromString(Config.BLUETOOTH_TARGET_READ_UUID));
        // Calls the three-argument overload directly, as Android 13 and later do; idle(0) then
        // runs the posted entry on the main looper.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read, value);
        idle(0);
    }
}
