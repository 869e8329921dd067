/*
 * Static helpers for converting screen units, formatting byte arrays as hex, converting
 * temperatures between Celsius and Fahrenheit, and concatenating arrays.
 */
package hti.com.bnct.irthermometer.tools;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Size;

import hti.com.bnct.irthermometer.Config;

public class CommonTools {
    public static int dip2px(Context context, float dpValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive results to the nearest pixel: 10.3 dp at
        // density 2.0 gives 20.6 + 0.5 = 21.1, so 21 px.
        return (int) (dpValue * scale + 0.5f);
    }
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    public static Size getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Size(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Each byte becomes two hex digits followed by a space, including a trailing one, so {1, -1}
     * gives "01 ff ".
     */
    public static String getBytesHex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sb.append(byteToHex(b[i]) + " ");
        }
        return sb.toString();
    }

    /**
     * Converts a byte to a two-digit lowercase hex string.
     */
    public static String byteToHex(byte b) {
        // Masking with 0xFF removes sign extension, so byte -1 yields "ff" rather than "ffffffff".
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() < 2) {
            // 不足两位补0
            hex = "0" + hex;
        }
        return hex;
    }

    public static float temperature_unit_convert(float value, Config.Unit u_from, Config.Unit u_to) {
        if (u_from == u_to) {
            return value;
        }
        // Any source unit other than UNIT_C is treated as Fahrenheit, and for example 37 C becomes
        // 37 * 1.8 + 32 = 98.6 F.
        if (u_from == Config.Unit.UNIT_C) {
            return temperature_celsius_to_fahrenheit(value);
        } else {
            return temperature_fahrenheit_to_celsius(value);
        }
    }

    /**
     * Copies array1 and then array2 into a new array of their combined length, keeping their
     * order.
     */
    public static String[] array_string_append(String[] array1, String[] array2){
        String[] array_string = new String[array1.length + array2.length];
        for (int i = 0; i < array1.length; i++){
            array_string[i] = array1[i];
        }
        for (int i = 0; i < array2.length; i++){
            array_string[array1.length + i] = array2[i];
        }
        return array_string;
    }

    public static float temperature_celsius_to_fahrenheit(float value) {
        return value * 1.8f + 32;
    }

    public static float temperature_fahrenheit_to_celsius(float value) {
        return (value - 32) / 1.8f;
    }
}
