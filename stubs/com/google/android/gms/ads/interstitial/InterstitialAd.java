/* Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve. No network: load
 * always hands the callback a loaded ad, posted to the main looper as a real asynchronous load
 * arrives (or, for tests, the error set in failNextLoad), and show reports the ad shown and then
 * dismissed, since there is no ad screen. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    /** Test hook: the next load reports this error instead of an ad. */
    public static LoadAdError failNextLoad;
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        final LoadAdError error = failNextLoad;
        failNextLoad = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    loadCallback.onAdFailedToLoad(error);
                } else {
                    // With no failNextLoad set, every load succeeds, unlike Google's, which can
                    // report no fill or a network error.
                    loadCallback.onAdLoaded(new InterstitialAd());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Reports showed, then dismissed, at once and synchronously, unlike Google, which opens a
     * full-screen ad and reports dismissal only when the user closes it.
     */
    public void show(Activity activity) {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
