/*
 * Holds process-wide state for the scanner: a static handle to the Application object set in
 * onCreate, static screen metrics and scan flags shared across screens, and two PoolEntry arrays
 * built lazily. MainVisionActivity's initData calls setScreenSize, which fills the pools once and
 * derives the half width, scan center and icon size from the measured display. A lifecycle
 * callback registered at startup counts started activities that pass a class-name filter and
 * records when that count drops to zero. When a tracked activity starts again more than ten
 * seconds later, it calls ResumeHandler. The language choice lives in Prefs rather than in memory.
 */
package com.syderix.qrscanner;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import com.syderix.qrscanner.common.util.ResumeHandler;
import com.syderix.qrscanner.common.util.ActionManager;
import com.syderix.qrscanner.common.data.PoolEntry;

import app.qr.util.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScannerApplication extends Application {

    private static final String
            TAG = ScannerApplication.class.getSimpleName();

    /**
     * Set in onCreate, so getInstance returns null if it is read before the platform has created
     * the Application.
     */
    private static ScannerApplication instance = null;

    public static int screenHeight;

    public static int screenWidth;

    public static int statusBarHeight;
    public static int iconSize;

    /**
     * Counts tracked activities between onActivityStarted and onActivityStopped; zero means none
     * of them is currently started.
     */
    private int startedActivityCount = 0;
    /**
     * Holds the time of the last drop to zero started activities, and stays -1 until the first
     * such drop so the very first launch never counts as a return.
     */
    private long stoppedAtMillis = -1;

    public static List<Map<String, Object>> historyList =
            new ArrayList<Map<String, Object>>();

    public static Bitmap cachedBitmap = null;

    public static int scanMode;

    public static boolean canOpenPages = true;

    // columns trimmed from the right of a scan snapshot before it is rotated
    public static int bitmapWidthOffset;

    // half the screen width
    private int halfWidth;

    // 47% of the screen height
    private int scanCenterY;

    private String lastContent;

    private PoolEntry[] primaryPool;
    private PoolEntry[] secondaryPool;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // creates and destroys a WebView once at startup
        new WebView(this).destroy();

        // Application.onCreate runs before any activity is created, so ActionManager is
        // initialised before a screen can call its run method.
        ActionManager.getInstance().init(this);

        preloadAsyncTask();
        registerActivityTracker();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        setLastContent(null);
    }

    public static ScannerApplication getInstance() {
        return instance;
    }


    /**
     * @param screenWidth  the width of the device screen
     * @param screenHeight the height of the device screen
     */
    public void setScreenSize(final int screenWidth, final int screenHeight) {
        // The pools are built on the first call only; later calls, for example when the main
        // screen is recreated, keep the same arrays and just update the sizes.
        if (primaryPool == null) {
            final int length = 50;
            primaryPool = new PoolEntry[length];
            for (int i = 0; i < length; ++i) {
                primaryPool[i] = new PoolEntry();
            }
        }
        if (secondaryPool == null) {
            final int length = 1000;
            secondaryPool = new PoolEntry[length];
            for (int i = 0; i < length; ++i) {
                secondaryPool[i] = new PoolEntry();
            }
        }
        // These are static fields, so every caller sees the latest size.
        ScannerApplication.screenWidth = screenWidth;
        ScannerApplication.screenHeight = screenHeight;
        // For a 1080 by 1920 display this gives halfWidth 540 and scanCenterY (int) 902.4 = 902.
        halfWidth = screenWidth / 2;
        scanCenterY = (int) (screenHeight * 0.47);
        // Widths below 480 get the smaller icon: 320 gives 52, while 720 gives 90.
        if (ScannerApplication.screenWidth < 480) {
            ScannerApplication.iconSize = 52;
        } else {
            ScannerApplication.iconSize = 90;
        }
    }

    private void preloadAsyncTask() {
        // loads the AsyncTask class early, on the main thread
        try {
            // Any Throwable is swallowed so a failure here never stops startup.
            Class.forName("android.os.AsyncTask");
        } catch (final Throwable ignore) {
        }
    }

    public void recycleBitmap() {
        // A bitmap that is already recycled keeps its reference here; only a live one is recycled
        // and the static field cleared.
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    public PoolEntry[] getPrimaryPool() {
        return primaryPool;
    }

    /**
     * The value is widened from the int computed in setScreenSize, so it is zero until that method
     * has run.
     */
    public float getHalfWidth() {
        return halfWidth;
    }

    /**
     * As with getHalfWidth, this is zero until setScreenSize has run.
     */
    public float getScanCenterY() {
        return scanCenterY;
    }

    /**
     * The language code picked on the language screen, kept across starts; null until one is
     * picked.
     */
    public String getLanguage() {
        return Prefs.getString("language", null);
    }

    /**
     * Writes the same key getLanguage reads, so the choice survives restarts.
     */
    public void setLanguage(final String language) {
        Prefs.putString("language", language);
    }

    public String getLastContent() {
        return lastContent;
    }

    public void setLastContent(final String lastContent) {
        this.lastContent = lastContent;
    }

    private boolean isTrackedActivity(final Activity activity) {
        // Activities whose local class name contains any of these four fragments are ignored by
        // the counter, so starting or stopping them never changes startedActivityCount or
        // stoppedAtMillis.
        return !activity.getLocalClassName().contains("Interstitial") &&
                !activity.getLocalClassName().contains("SplashActivity") &&
                !activity.getLocalClassName().contains("AdActivity") &&
                !activity.getLocalClassName().contains("com.facebook");
    }

    private void registerActivityTracker() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (isTrackedActivity(activity)) {
                    // All three conditions must hold: no tracked activity is started, the app has
                    // been in background at least once, and more than 10000 ms have passed.
                    // Leaving at t and returning at t+12000 fires the handler; returning at t+5000
                    // does not.
                    if (startedActivityCount == 0 && stoppedAtMillis != -1 && System.currentTimeMillis() - stoppedAtMillis > 10000) {
                        // start or resume from background
                        ResumeHandler.getInstance().onReturnFromBackground();
                    }
                    // The count rises only after the check, so the check sees whether this is the
                    // first tracked activity to start.
                    ++startedActivityCount;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (isTrackedActivity(activity)) {
                    --startedActivityCount;
                    // Only the stop that takes the count to zero stamps the time. Moving between
                    // two tracked activities does not, because the next one starts before the
                    // previous one stops.
                    if (startedActivityCount == 0) {
                        // app goes to background
                        stoppedAtMillis = System.currentTimeMillis();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

}
