/*
 * Persists the chosen temperature unit, device MAC and update interval in a private preferences
 * file named after the package. Enums are saved by ordinal, so their order in Config must stay
 * fixed for stored values to keep their meaning.
 */
package hti.com.bnct.irthermometer.tools;

import android.content.Context;
import android.content.SharedPreferences;

import hti.com.bnct.irthermometer.Config;
import hti.com.bnct.irthermometer.XApplication;

public class ShareHelper {
    /**
     * These fields are set when the class loads, so the application context must exist before any
     * method here is first used.
     */
    private static final String packageName = XApplication.getAppContext().getPackageName();
    private static final SharedPreferences share = XApplication.getAppContext().getSharedPreferences(packageName + ".config", Context.MODE_PRIVATE);
    private static final String SHARE_KEY_UNIT = packageName + "_UNIT";
    private static final String SHARE_KEY_MAC = packageName + "_MAC";
    private static final String SHARE_KEY_INTERVAL = packageName + "_INTERVAL";
    public static void setUnit(Config.Unit unit){
        // commit writes synchronously, and its success result is ignored.
        share.edit().putInt(SHARE_KEY_UNIT, unit.ordinal()).commit();
    }
    public static Config.Unit getUnit(){
        // Defaults to UNIT_C when nothing is stored, and an ordinal beyond the enum's range would
        // throw.
        int index = share.getInt(SHARE_KEY_UNIT, Config.Unit.UNIT_C.ordinal());
        return Config.Unit.values()[index];
    }
    public static void setMac(String mac){
        share.edit().putString(SHARE_KEY_MAC, mac).commit();
    }
    public static String getMac(){
        return share.getString(SHARE_KEY_MAC,"");
    }
    public static void setInterval(Config.UpdateInterval interval){
        share.edit().putInt(SHARE_KEY_INTERVAL, interval.ordinal()).commit();
    }
    public static Config.UpdateInterval getInterval(){
        int index = share.getInt(SHARE_KEY_INTERVAL, Config.UpdateInterval.Interval_10S.ordinal());
        return Config.UpdateInterval.values()[index];
    }
}
