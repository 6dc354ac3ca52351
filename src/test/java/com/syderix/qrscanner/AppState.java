/*
 * reset clears the static state each test depends on. start, idle and await step the paused main
 * looper so that posted work runs. click finds a clickable TextView by its text and presses it,
 * and png draws a BitMatrix into a picture that decoders can read.
 */
package com.syderix.qrscanner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.zxing.common.BitMatrix;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import app.ads.interstitial.InterstitialAdLoader;
import app.ads.interstitial.InterstitialAdManager;
import app.qr.scanner.core.contact.ContactFieldKeys;
import app.qr.util.Prefs;

/**
 * Robolectric keeps static state from one test to the next, while each test gets a new
 * Application and a new external storage folder: every test class starts from here. The steps
 * the test classes share are here too.
 */
final class AppState {
    static void reset() throws Exception {
        // Prefs reads through a static context, which would otherwise still point at the previous
        // test's Application.
        Prefs.appContext = RuntimeEnvironment.getApplication();
        ScannerApplication.canOpenPages = true;
        // The shared history and cached bitmap are emptied, and the ad singletons are set to null,
        // so no test sees another's leftovers.
        ScannerApplication.historyList.clear();
        ScannerApplication.cachedBitmap = null;
        InterstitialAdManager.instance = null;
        InterstitialAdLoader.instance = null;
        // Cleared so that a load failure arranged by an earlier test cannot carry into this one.
        InterstitialAd.failNextLoad = null;
        // The root depends on the per-test storage folder, so it is recomputed instead of keeping
        // its value from the first class load.
        ContactFieldKeys.rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        // FileProvider keeps a static cache of path strategies by authority. Clearing it through
        // reflection makes the provider resolve this test's folders again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until done holds: decoding, generating and the history store's writes
     * run on threads of their own.
     */
    static void await(Callable<Boolean> done) throws Exception {
        // A ten-second wall-clock deadline, because the awaited work runs on real threads that the
        // looper's fake clock does not drive.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs anything those threads have posted back to the main looper before
            // done is checked.
            idle();
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short sleep lets the background threads make progress between checks.
            Thread.sleep(10);
        }
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Clicks the first view with a click handler that shows the string, as the user would. */
    static void click(Activity activity, int text) {
        // The search starts at the decor view and so covers the whole window, but not dialogs,
        // which have windows of their own.
        View view = find(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull(activity.getString(text), view);
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // Only TextViews with a click listener match, so a plain label with the same text is
        // passed over.
        if (view instanceof TextView && view.hasOnClickListeners()
                && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Depth-first in child order; the first match in that order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A white width x height PNG picture with the matrix black on white at its top left. */
    static byte[] png(BitMatrix matrix, int width, int height) {
        int[] pixels = new int[width * height];
        // Filling with white first leaves a white margin around the code. width and height must be
        // at least the matrix size, or the index runs outside pixels.
        Arrays.fill(pixels, Color.WHITE);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = Color.BLACK;
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
