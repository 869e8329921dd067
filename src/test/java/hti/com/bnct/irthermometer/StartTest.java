/*
 * Checks the start order. The activity first asks for exactly Config.permissions and binds
 * nothing; only after the grant does one service connection appear, and BluetoothService is the
 * next service started.
 */
package hti.com.bnct.irthermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import hti.com.bnct.irthermometer.Service.BluetoothService;
import hti.com.bnct.irthermometer.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHost {

    @Test
    public void asks_for_the_permissions_and_once_granted_binds_bluetooth_service() throws Exception {
        HomeActivity home = start();
        assertArrayEquals(Config.permissions, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        // Until the permission answer arrives, no service connection exists.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        grant(home);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(new ComponentName(app, BluetoothService.class), shadowOf(app).getNextStartedService().getComponent());
    }
}
