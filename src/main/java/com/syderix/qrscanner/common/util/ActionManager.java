/*
 * A process-wide singleton that tracks the activity in front and gates actions behind an
 * interstitial. init must run once with the Application: it starts ad preloading and registers
 * lifecycle callbacks that keep resumedActivity up to date. run then asks AdManager to show the ad
 * over that activity and forwards the outcome to the caller's ActionCallback.
 */
package com.syderix.qrscanner.common.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.qr.callback.ResultCallback;
import app.qr.util.AdManager;

import com.syderix.qrscanner.common.callback.ActionCallback;

/**
 * Shows the interstitial before an action and runs the action once the ad is closed, or at once
 * when none is loaded.
 */
public class ActionManager {
    public static ActionManager instance;
    /**
     * The activity in front, or null between a pause and the next resume.
     */
    public Activity resumedActivity;

    /**
     * synchronized, so two threads making the first call at once still get one instance.
     */
    public static synchronized ActionManager getInstance() {
        if (instance == null) {
            instance = new ActionManager();
        }
        return instance;
    }

    public void init(Application app) {
        AdManager.getInstance().preloadAds(app);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The field is cleared only when the paused activity is the one recorded, so a
                // pause that arrives after another activity has already resumed does not wipe the
                // newer one.
                if (resumedActivity == activity) {
                    resumedActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The callback gets true when an ad was shown and closed, false when none was loaded.
     */
    public void run(final ActionCallback callback) {
        // resumedActivity is read when run is called, so it is null if no activity is resumed at
        // that moment.
        AdManager.getInstance().showInterstitialAd(resumedActivity, new ResultCallback() {
            @Override
            public void onResult(boolean result) {
                callback.onAction(result);
            }
        });
    }
}
