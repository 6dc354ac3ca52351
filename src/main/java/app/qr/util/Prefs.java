/*
 * Reads and writes the default shared preferences of the application context, which is taken once
 * when the class loads. The application instance must therefore exist before first use. Every
 * method is synchronized on the class, and writes use apply(), which updates memory at once and
 * saves to disk in the background.
 */
package app.qr.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.syderix.qrscanner.ScannerApplication;

public class Prefs {

    public static Context appContext;

    static {
        appContext = ScannerApplication.getInstance().getApplicationContext();
    }

    public synchronized static void putInt(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt(key, value).apply();
    }

    public synchronized static int getInt(String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getInt(key, defValue);
    }

    public synchronized static void putString(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString(key, value).apply();
    }

    public synchronized static String getString(String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString(key, defValue);
    }

    public synchronized static void remove(String key) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove(key).apply();
    }

}
