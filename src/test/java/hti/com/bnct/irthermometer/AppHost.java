package hti.com.bnct.irthermometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import hti.com.bnct.irthermometer.Service.BluetoothService;
import hti.com.bnct.irthermometer.database.CollectDatabase;
import hti.com.bnct.irthermometer.tools.ShareHelper;
import hti.com.bnct.irthermometer.ui.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Plays the phone for the app: Bluetooth LE present and on, the real BluetoothService bound as
 * Android binds it, the launcher's start, the user's taps and answers.
 */
public abstract class AppHost {
    protected Application app;
    protected BluetoothService service;
    protected ActivityController<? extends Activity> controller;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        service = Robolectric.setupService(BluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(null));
    }

    /** The app's static state lives as long as its process: each test is a fresh process. */
    @After
    public void process_ends() throws Exception {
        Field share = ShareHelper.class.getDeclaredField("share");
        share.setAccessible(true);
        ((SharedPreferences) share.get(null)).edit().clear().commit();
        set_static(XApplication.class, "global_context");
        set_static(CollectDatabase.class, "instance");
    }

    private static void set_static(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Starts the manifest's launcher activity, as the phone's launcher does. */
    protected HomeActivity start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> c = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(c, launch).setup();
        idle(500);
        return (HomeActivity) controller.get();
    }

    /** The user grants every permission that the activity asked for. */
    protected HomeActivity start_granted() throws Exception {
        HomeActivity home = start();
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        home.onRequestPermissionsResult(Config.PERMISSIONS_CODE, asked, new int[asked.length]);
        idle(500);
        return home;
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The last shown view with this text: a dialog's views come after the screen's. */
    protected static TextView find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text, null);
    }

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

    /** The user taps the view that shows this text, or the list row that holds it. */
    protected static void tap(Activity a, int text) {
        tap(a, a.getString(text));
    }

    protected static void tap(Activity a, String text) {
        View v = find(a, text);
        if (v == null) {
            throw new AssertionError("not shown: " + text);
        }
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                idle(1000);
                return;
            }
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle(1000);
    }
}
