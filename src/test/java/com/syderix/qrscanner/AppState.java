package com.syderix.qrscanner;

import android.os.Environment;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import app.ads.interstitial.InterstitialAdLoader;
import app.ads.interstitial.InterstitialAdManager;
import app.qr.scanner.core.contact.ContactFieldKeys;
import app.qr.util.Prefs;

/**
 * Robolectric keeps static state from one test to the next, while each test gets a new
 * Application and a new external storage folder: every test class starts from here.
 */
final class AppState {
    static void reset() throws Exception {
        Prefs.appContext = RuntimeEnvironment.getApplication();
        ScannerApplication.canOpenPages = true;
        ScannerApplication.historyList.clear();
        ScannerApplication.cachedBitmap = null;
        InterstitialAdManager.instance = null;
        InterstitialAdLoader.instance = null;
        InterstitialAd.failNextLoad = null;
        ContactFieldKeys.rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
