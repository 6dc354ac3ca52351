/*
 * Keeps one Google Mobile Ads interstitial ready and shows it on request, telling the caller only
 * when it may continue. preloadAd starts a load only while no ad is held, and the load callback
 * stores the ad and attaches full-screen callbacks that clear it and call the listener. show
 * records the listener first and then either displays the ad or, when none is loaded, calls
 * onAdClosed at once. Callers therefore get one continuation path whether or not an ad appears,
 * and load failures are only logged.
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

public class InterstitialAdManager {

    public static InterstitialAdManager instance;
    public InterstitialAd interstitialAd;
    /**
     * Replaced by every show call; the full-screen callbacks read it later, so it always belongs
     * to the most recent show.
     */
    public AdClosedListener listener;
    public String adUnitId = "<INTERSTITIAL_AD_UNIT_ID>";

    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    public boolean isAdLoaded() {
        return interstitialAd != null;
    }

    public final void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(
                ScannerApplication.getInstance(),
                adUnitId,
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interAd) {
                        interstitialAd = interAd;
                        interAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Clearing the field makes the next preloadAd request a fresh ad,
                                // because a shown interstitial cannot be shown again.
                                interstitialAd = null;
                                if (listener != null) {
                                    listener.onAdClosed();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // A show failure also calls onAdClosed, so the caller goes on
                                // exactly as it would after a normal dismissal.
                                interstitialAd = null;
                                if (listener != null) {
                                    listener.onAdClosed();
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                //do nothing
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e("ADError", loadAdError.getMessage());
                        // No one is notified of a failed load; a later show finds the field null
                        // and calls onAdClosed straight away.
                        interstitialAd = null;
                    }
                });
    }

    public void preloadAd() {
        try{
            // A ready ad is kept rather than replaced. While a load is still in flight the field
            // is still null, so a second call during that time starts another request.
            if (!isAdLoaded()) {
                loadAd();
            }
        }catch (Exception e){



            interstitialAd = null;

            Log.e("ADError", Log.getStackTraceString(e));

        }

    }

    public void show(Activity activity, AdClosedListener listener) {
        // Stored before showing because the dismissal callback runs later and looks the listener
        // up in this field.
        this.listener = listener;
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        } else {
            // With no ad, the listener runs synchronously inside show, before show returns.
            if (listener != null) {
                listener.onAdClosed();
            }
        }
    }

    public interface AdClosedListener {
        void onAdClosed();
    }
}
