/*
 * Tests the Bluetooth paths through the home screen on the real bound BluetoothService: missing LE
 * support, Bluetooth off, the device list, connecting, failing, dropping and live readings. Each
 * test starts the launcher activity, usually answers its permissions, and drives the screen by
 * taps as a user would. Scans and GATT events are faked through Robolectric's shadows, and the
 * checks read the texts and images the screen shows, the saved MAC and the stored rows.
 */
package hti.com.bnct.irthermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hti.com.bnct.irthermometer.database.CollectDatabase;
import hti.com.bnct.irthermometer.tools.ShareHelper;
import hti.com.bnct.irthermometer.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends AppHost {

    /**
     * The resource id the shown drawable was created from, so a test can tell which status image
     * is up.
     */
    private static int shown_image(HomeActivity home, int id) {
        return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void without_bluetooth_le_the_not_supported_dialog_finishes_the_app() throws Exception {
        // Set before start, so init_bluetooth returns false when the home screen first checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        HomeActivity home = start_granted();
        assertNotNull(find(home, home.getString(R.string.bluetooth_not_support_message)));
        tap(home, R.string.bluetooth_not_support_ok);
        assertTrue(home.isFinishing());
    }

    @Test
    public void bluetooth_off_asks_to_turn_it_on_then_scans() throws Exception {
        // With the adapter off, opening Devices must ask the system to enable it; the test then
        // turns the adapter on and answers RESULT_OK, after which exactly one scan runs.
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter()).setEnabled(false);
        HomeActivity home = start_granted();
        menu(home, R.string.home_menu_devices);
        android.content.Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(home).receiveResult(request, HomeActivity.RESULT_OK, null);
        assertEquals(1, shadowOf(scanner()).getActiveScans().size());
    }

    @Test
    public void devices_before_the_permissions_are_answered_shows_the_list() throws Exception {
        // Permissions are left unanswered here, and the list must still open.
        HomeActivity home = start();
        menu(home, R.string.home_menu_devices);
        assertNotNull(find(home, home.getString(R.string.devices_list_title)));
    }

    @Test
    public void before_android_12_the_list_names_the_devices() throws Exception {
        // SDK_INT is forced to Android 11, where grant() denies BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT; the finally sets it back so later tests run at the SDK they expect.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            HomeActivity home = start_granted();
            menu(home, R.string.home_menu_devices);
            advertise(new BluetoothDevice[]{device(MAC, "Thermometer")}, new int[]{-55});
            assertNotNull(find(home, "Thermometer"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void device_list_shows_the_advertising_devices_strongest_first() throws Exception {
        HomeActivity home = start_granted();
        menu(home, R.string.home_menu_devices);
        assertNotNull(find(home, home.getString(R.string.devices_list_title)));
        assertEquals(1, shadowOf(scanner()).getActiveScans().size());
        // Rssi -90, -40 and -70 must come out as 02, 03, 01, strongest first with levels 5, 3 and
        // 1; the nameless 01 shows the unknown-device text.
        advertise(new BluetoothDevice[]{device("00:00:00:00:00:01", null), device("00:00:00:00:00:02", "Thermometer"),
                device("00:00:00:00:00:03", "Other")}, new int[]{-90, -40, -70});

        // The list lives in the dialog's window, so it is reached through the root view of a row
        // rather than the activity.
        ListView list = (ListView) find(home, "00:00:00:00:00:02").getRootView().findViewById(R.id.devices_list_view);
        assertEquals(3, list.getAdapter().getCount());
        String[][] rows = {{"00:00:00:00:00:02", "Thermometer"}, {"00:00:00:00:00:03", "Other"},
                {"00:00:00:00:00:01", home.getString(R.string.devices_list_unknown_device)}};
        int[] levels = {R.mipmap.ic_level_5, R.mipmap.ic_level_3, R.mipmap.ic_level_1};
        for (int i = 0; i < 3; i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.device_option_mac)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.device_option_name)).getText().toString());
            assertEquals(levels[i], shadowOf(((ImageView) row.findViewById(R.id.device_option_level)).getDrawable()).getCreatedFromResId());
        }

        // A tap at (2, 2) lands outside the dialog; that closes the list and must also stop the
        // scan.
        tap_at(home, 2, 2);
        assertNull(find(home, "00:00:00:00:00:02"));
        assertTrue(shadowOf(scanner()).getActiveScans().isEmpty());
    }

    @Test
    public void tapping_a_device_connects_and_a_drop_shows_disconnected() throws Exception {
        HomeActivity home = start_granted();
        BluetoothGatt gatt = connect(home);
        assertEquals(home.getString(R.string.home_connect_state_connected), text(home, R.id.home_connect_state));
        assertEquals(R.mipmap.ic_connected, shown_image(home, R.id.home_connect_state_image));
        assertEquals(MAC, ShareHelper.getMac());
        assertNull(find(home, MAC));

        // A drop after a full connect is reported as a disconnect, so the screen returns to the
        // disconnected text and image.
        shadowOf(gatt).notifyDisconnection(MAC);
        idle(1000);
        assertEquals(home.getString(R.string.home_connect_state_disconnected), text(home, R.id.home_connect_state));
        assertEquals(R.mipmap.ic_disconnected, shown_image(home, R.id.home_connect_state_image));
    }

    @Test
    public void a_thermometer_without_its_service_fails_to_connect() throws Exception {
        HomeActivity home = start_granted();
        // No service is made discoverable, so the service lookup after discovery fails and the
        // failure tip shows.
        BluetoothGatt gatt = tap_thermometer(home, device(MAC, "Thermometer"));
        shadowOf(gatt).notifyConnection(MAC);
        idle(1000);
        assertNotNull(find(home, home.getString(R.string.connect_tips_failed_1)));
        assertEquals(home.getString(R.string.home_connect_state_disconnected), text(home, R.id.home_connect_state));
    }

    @Test
    public void readings_show_live_max_min_and_battery_and_are_stored_at_the_interval() throws Exception {
        HomeActivity home = start_granted();
        BluetoothGatt gatt = connect(home);
        // Realtime shows 36.7 with a full battery image; after three readings max is 37.5 and min
        // 36.0 from the three realtime values, and the battery image is empty.
        reading(gatt, 0x00, 0x6F, 0x01, 0x00, 0x00);
        assertEquals("36.7", text(home, R.id.home_content_realtime_value));
        assertEquals(R.mipmap.ic_battery_full, shown_image(home, R.id.home_connect_battery_image));
        idle(5000);
        reading(gatt, 0x00, 0x77, 0x01, 0x40, 0x00);
        idle(5000);
        reading(gatt, 0x00, 0x68, 0x01, 0x40, 0x00);
        assertEquals("36.0", text(home, R.id.home_content_realtime_value));
        assertEquals("37.5", text(home, R.id.home_content_max_value));
        assertEquals("36.0", text(home, R.id.home_content_min_value));
        assertEquals(R.mipmap.ic_battery_empty, shown_image(home, R.id.home_connect_battery_image));
        // Readings 0, 5 and 10 seconds apart at the default 10 second interval: the first and last.
        assertEquals(2, CollectDatabase.getInstance().select(MAC, 0).size());
    }
}
