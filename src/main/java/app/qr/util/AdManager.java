/*
 * Puts the shared ad loader and interstitial manager behind one lazily created instance. It
 * preloads a single configured ad, shows an interstitial only when one is already loaded, and
 * builds banner requests for a given container. Callers learn the interstitial outcome through a
 * boolean result callback.
 */
package app.qr.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.wifi.adsdk.consts.WiFiADModel;

import app.ads.AdLoader;
import app.ads.AdLoader.AdConfig;
import app.ads.BannerAdRequest;
import app.ads.callback.AdCallback;
import app.qr.callback.ResultCallback;
import app.ads.interstitial.InterstitialAdManager;

import java.util.ArrayList;
import java.util.List;

public class AdManager {
    public static AdManager instance;

    /**
     * Synchronized, so two threads calling this for the first time at once still get the same
     * instance.
     */
    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * The listener gets true only after a loaded ad has been shown and then closed. If no ad is
     * loaded, it gets false at once and no load is started. A null listener is allowed in both
     * cases.
     */
    public void showInterstitialAd(Activity activity,final ResultCallback listener) {
        if (InterstitialAdManager.getInstance().isAdLoaded()) {
            InterstitialAdManager.getInstance().show(activity, new InterstitialAdManager.AdClosedListener() {
                @Override
                public void onAdClosed() {
                    if (listener != null) {
                        listener.onResult(true);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onResult(false);
            }
        }
    }

    /**
     * A null or empty adId leaves the unit id unset, so only the key is set on the config.
     */
    public final AdConfig createAdConfig(String key, String adId){
        AdConfig config = new AdConfig();
        config.setKey(key);
        if(!TextUtils.isEmpty(adId))
            config.setAdUnitId(adId);
        return config;
    }

    /**
     * 预加载广告
     */
    public void preloadAds(Context context) {
        List<AdConfig> configs = new ArrayList<>();
        configs.add(createAdConfig("scan_result_key", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"));
        // The preload list holds exactly one config, under the key "scan_result_key".
        AdLoader.getInstance().preload(context,configs);
    }

    /**
     * A null container returns without calling the listener. Otherwise every argument is copied
     * into one BannerAdRequest, and loading is handed to the AdLoader singleton.
     */
    public void showBannerAd(Context context, FrameLayout adContainer,String key,WiFiADModel model,boolean refreshOver,AdCallback listener) {
        if (adContainer == null) {
            return;
        }
        BannerAdRequest adRequest = new BannerAdRequest(context);
        adRequest.setContainer(adContainer);
        adRequest.setModel(model);
        adRequest.setKey(key);
        adRequest.setRefreshOver(refreshOver);
        adRequest.setCallback(listener);
        AdLoader.getInstance().loadBanner(adRequest);
    }
}
