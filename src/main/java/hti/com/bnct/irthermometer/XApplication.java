/*
 * Keeps the application context in a static field at startup and sets DialogX's global style and
 * behaviour, so other classes can reach the context and one shared date formatter without being
 * passed them.
 */
package hti.com.bnct.irthermometer;

import android.app.Application;
import android.content.Context;

import com.kongzue.dialogx.DialogX;
import com.kongzue.dialogx.style.IOSStyle;

import java.text.SimpleDateFormat;

public class XApplication extends Application {
    private static Context global_context;

    private static SimpleDateFormat global_date_format = new SimpleDateFormat(Config.DATE_TIME_FORMAT);

    @Override
    public void onCreate() {
        super.onCreate();
        if (global_context == null) {
            global_context = getApplicationContext();
        }
        init_dialog();
    }

    private void init_dialog() {
        DialogX.init(this);
        DialogX.globalStyle = IOSStyle.style();
        DialogX.onlyOnePopTip = true;
        DialogX.autoRunOnUIThread = true;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return global_context;
    }

    public static SimpleDateFormat get_date_format() {
        return global_date_format;
    }

}
