/*
 * Drives the home screen under Robolectric with the harness it inherits: a granted start, a
 * connected GATT, five-byte reading frames, clock steps and taps on text or resource ids. Each
 * test feeds frames and then checks what the screen shows, what CollectDatabase keeps for MAC,
 * what the export writes to the content resolver and to written, and which activity or permission
 * request comes next. The stored readings link the steps: reading and idle fill the table, and
 * export or share empty it. The permission tests call onRequestPermissionsResult by hand with the
 * permissions the activity last asked for.
 */
package hti.com.bnct.irthermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hti.com.bnct.irthermometer.database.CollectDatabase;
import hti.com.bnct.irthermometer.tools.ShareHelper;
import hti.com.bnct.irthermometer.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppHost {


    /**
     * Every id checked here must be a TextView, since the cast fails for any other view.
     */
    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Two readings 10 seconds apart: both are stored. */
    private HomeActivity home_with_readings() throws Exception {
        HomeActivity home = start_granted();
        BluetoothGatt gatt = connect(home);
        // Bytes 1 and 2 are tenths, low byte first: 0x6F + 0x01·256 = 367, so 36.7 °C. The next
        // frame's 0x77 gives 375, which is 37.5 °C.
        reading(gatt, 0x00, 0x6F, 0x01, 0x00, 0x00);
        // Ten seconds is all that the default 10 s interval asks for, so the second reading is
        // stored too.
        idle(10000);
        reading(gatt, 0x00, 0x77, 0x01, 0x00, 0x00);
        return home;
    }

    /** Menu, then the item, then the confirm dialog's OK: returns the export's file name. */
    private String menu_export(HomeActivity home, int item, int ok) {
        menu(home, item);
        // The name is built from the clock before the OK tap. It matches the app's name only while
        // the tap leaves SystemClock where it was.
        String name = home.getString(R.string.app_name) + "_" + SystemClock.uptimeMillis() + ".xls";
        tap(home, ok);
        return name;
    }

    @Test
    public void unit_button_swaps_values_and_labels_and_is_kept() throws Exception {
        HomeActivity home = start_granted();
        reading(connect(home), 0x00, 0x6F, 0x01, 0x00, 0x00);
        // With one reading of 36.7 °C, real-time, max and min all hold 36.7 × 9/5 + 32 = 98.06,
        // which is shown to one decimal as 98.1.
        tap(home, "°F");
        for (int id : new int[]{R.id.home_content_realtime_value, R.id.home_content_max_value, R.id.home_content_min_value}) {
            assertEquals("98.1", text(home, id));
        }
        for (int id : new int[]{R.id.home_content_realtime_unit, R.id.home_content_max_unit, R.id.home_content_min_unit}) {
            assertEquals("°F", text(home, id));
        }

        // A new activity started after this one is destroyed still shows °F, so the unit is kept
        // outside the activity.
        controller.pause().stop().destroy();
        assertEquals("°F", text(start(), R.id.home_content_realtime_unit));
    }

    @Test
    public void interval_menu_marks_the_current_one_and_the_choice_spaces_the_readings() throws Exception {
        HomeActivity home = start_granted();
        BluetoothGatt gatt = connect(home);
        // Tapping the interval label opens the menu. Since 10 s is current, only that row should
        // carry the focus icon.
        tap(home, "Record every 10 s");
        for (Config.UpdateInterval interval : Config.UpdateInterval.values()) {
            // Each row is found through its message text, and the row's first child is its icon.
            ViewGroup row = (ViewGroup) find(home, interval.get_interval_message()).getParent();
            ImageView icon = (ImageView) row.getChildAt(0);
            assertEquals(interval == Config.UpdateInterval.Interval_10S ? R.mipmap.ic_interval_focus : R.mipmap.ic_interval_normal,
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        tap(home, "30 second");
        assertEquals(Config.UpdateInterval.Interval_30S, ShareHelper.getInterval());
        assertEquals("Record every 30 s", text(home, R.id.home_interval_view));

        for (int i = 0; i < 4; i++) {
            reading(gatt, 0x00, 0x6F, 0x01, 0x00, 0x00);
            idle(10000);
        }
        // Readings at 0, 10, 20 and 30 seconds: the first and the last are stored.
        assertEquals(2, CollectDatabase.getInstance().select(MAC, 0).size());
    }

    @Test
    public void export_writes_the_stored_readings_and_clears_them() throws Exception {
        HomeActivity home = home_with_readings();
        String name = menu_export(home, R.string.home_menu_export, R.string.export_tips_ok);

        // The first insert into the content resolver carries the file name that the export chose.
        assertEquals(name, shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // written holds the bytes the export streamed out, and they are read back here as an xls
        // workbook.
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(written.toByteArray())).getSheet(0);
        // The header comes first, and temperatures are in °C. Time cells are null and skipped
        // because they hold the moment each reading was stored.
        String[][] cells = {{"Temperature", "Time", "Unit"}, {"36.7", null, "°C"}, {"37.5", null, "°C"}};
        assertEquals(3, sheet.getRows());
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                if (cells[r][c] != null) {
                    assertEquals(cells[r][c], sheet.getCell(c, r).getContents());
                }
            }
        }
        // After the export, nothing is left for MAC from time 0 on.
        assertTrue(CollectDatabase.getInstance().select(MAC, 0).isEmpty());
        assertNotNull(find(home, home.getString(R.string.export_tips_success_1, name)));
    }

    @Test
    public void export_with_nothing_stored_writes_nothing() throws Exception {
        HomeActivity home = start_granted();
        menu_export(home, R.string.home_menu_export, R.string.export_tips_ok);
        // With no stored readings, the export reports failure and inserts nothing into the content
        // resolver.
        assertNotNull(find(home, home.getString(R.string.export_tips_failed_1)));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void share_exports_clears_and_offers_the_file() throws Exception {
        HomeActivity home = home_with_readings();
        menu_export(home, R.string.home_menu_share, R.string.share_tips_ok);

        assertTrue(written.size() > 0);
        assertTrue(CollectDatabase.getInstance().select(MAC, 0).isEmpty());
        // The next started activity must offer the exported file, as assert_offers_export checks.
        assert_offers_export(shadowOf(home).getNextStartedActivity());
    }

    private static int[] denied(int n) {
        int[] results = new int[n];
        // -1 is PackageManager.PERMISSION_DENIED, set for every permission that was asked for.
        java.util.Arrays.fill(results, -1);
        return results;
    }

    @Test
    public void permanent_denial_sends_to_the_app_settings_and_checks_again_on_return() throws Exception {
        HomeActivity home = start();
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        // Robolectric reports no rationale by default, so this denial counts as permanent and
        // leads to the denied dialog.
        home.onRequestPermissionsResult(Config.PERMISSIONS_CODE, asked, denied(asked.length));
        idle(1000);
        tap(home, R.string.permission_denied_ok);

        ShadowActivity.IntentForResult settings;
        // getNextStartedActivityForResult takes entries off its queue in order, so any started
        // ahead of the settings screen are passed over.
        do {
            settings = shadowOf(home).getNextStartedActivityForResult();
        } while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.intent.getAction()));
        // The settings screen must open on this app's own page.
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());

        shadowOf(app).grantPermissions(asked);
        // Coming back with RESULT_CANCELED after the grant must still make the activity check
        // again and bind the service once.
        shadowOf(home).receiveResult(settings.intent, HomeActivity.RESULT_CANCELED, null);
        idle(1000);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void a_denial_that_is_not_permanent_asks_again() throws Exception {
        HomeActivity home = start();
        ShadowActivity.PermissionsRequest first = shadowOf(home).getLastRequestedPermission();
        for (String permission : first.requestedPermissions) {
            // A rationale flag on every permission makes the denial one that may be asked again.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        home.onRequestPermissionsResult(Config.PERMISSIONS_CODE, first.requestedPermissions, denied(first.requestedPermissions.length));
        idle(1000);
        // No denied dialog appears, and a new permissions request replaces the first one.
        assertNull(find(home, home.getString(R.string.permission_denied_message)));
        assertNotSame(first, shadowOf(home).getLastRequestedPermission());
    }
}
