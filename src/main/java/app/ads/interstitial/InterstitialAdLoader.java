/*
 * Preloads one Google Mobile Ads interstitial and reports each stage of its life to a single
 * registered AdCallback. preloadAd stores the callback and calls loadAd, whose load callback keeps
 * the ad in interstitialAd and attaches full-screen callbacks that clear that field again.
 * isAdLoaded and show both read the shared field, so show does nothing until a load has succeeded,
 * and after one dismissal or show failure a new load is needed. getInstance hands out one shared
 * loader.
 */
package app.ads.interstitial;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.syderix.qrscanner.ScannerApplication;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialAdLoader {

    /**
     * Created on the first getInstance call and returned to every caller after that.
     */
    public static InterstitialAdLoader instance;
    /**
     * Holds the loaded ad from onAdLoaded until dismissal or show failure; null means nothing is
     * ready to show.
     */
    public InterstitialAd interstitialAd;
    public String adUnitId = "<PRELOAD_INTERSTITIAL_AD_UNIT_ID>";
    /**
     * Only the callback from the most recent preloadAd call receives events, because each call
     * replaces the earlier one.
     */
    public AdCallback callback;

    public static InterstitialAdLoader getInstance() {
        if (instance == null) {
            instance = new InterstitialAdLoader();
        }
        return instance;
    }

    public boolean isAdLoaded() {
        return interstitialAd != null;
    }

    public final void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The result arrives later through the callback object below; loadAd returns before the ad
        // is ready.
        InterstitialAd.load(
                ScannerApplication.getInstance(),
                adUnitId,
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interAd) {
                        interstitialAd = interAd;
                        // The full-screen listener is attached before onAdLoaded is reported, so a
                        // caller that shows the ad straight from onAdLoaded still receives the
                        // close and failure events.
                        interAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Clearing the field makes isAdLoaded false after one display, so
                                // the same ad is never shown twice.
                                interstitialAd = null;
                                if (callback != null) {
                                    callback.onAdClosed();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Also cleared on show failure, but the caller gets
                                // onAdFailedToShow instead of onAdClosed and can tell the two
                                // cases apart.
                                interstitialAd = null;
                                if (callback != null) {
                                    callback.onAdFailedToShow();
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                //do nothing
                            }
                        });
                        if (callback != null){
                            callback.onAdLoaded();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                        Log.e("ADError", loadAdError.getMessage());

                        interstitialAd = null;

                        // A failed load is reported here, so callers waiting on a preload always
                        // get one of onAdLoaded or onAdFailedToLoad.
                        if (callback != null){
                            callback.onAdFailedToLoad();
                        }

                    }
                });
    }

    public void preloadAd(AdCallback callback) {
        this.callback = callback;
        try{
            loadAd();
        }catch (Exception e){

            interstitialAd = null;

            // An exception thrown while starting the load is turned into the same onAdFailedToLoad
            // event as a failure reported later by the SDK.
            this.callback.onAdFailedToLoad();

            Log.e("ADError", Log.getStackTraceString(e));

        }

    }

    /**
     * With no loaded ad this returns silently and fires no callback, so callers check isAdLoaded
     * or wait for onAdLoaded first.
     */
    public void show(Activity activity) {

        if (interstitialAd != null) {
            interstitialAd.show(activity);
        }
    }

    public interface AdCallback {
        void onAdLoaded();

        void onAdFailedToLoad();

        void onAdClosed();

        void onAdFailedToShow();
    }

}
