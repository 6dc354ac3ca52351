/*
 * A lazily created singleton whose one method asks InterstitialAdManager to preload an ad; the
 * lock in getInstance keeps concurrent first calls to one instance.
 */
package com.syderix.qrscanner.common.util;

import app.ads.interstitial.InterstitialAdManager;

public class ResumeHandler {
    public static ResumeHandler instance;

    public static synchronized ResumeHandler getInstance() {
        if (instance == null) {
            instance = new ResumeHandler();
        }
        return instance;
    }

    /**
     * Gets the next interstitial ready when the app comes back from the background.
     */
    public void onReturnFromBackground() {
        InterstitialAdManager.getInstance().preloadAd();
    }
}
