/*
 * Writes error messages to the Android log under one fixed tag.
 */
package hti.com.bnct.irthermometer.tools;

import android.util.Log;

public class Alog {
    private static final String TAG = "IRThermometer";

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
