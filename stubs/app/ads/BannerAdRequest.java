/* Stand-in for the banner-ad SDK's request, which no public repository serves: holds what the app
 * sets for AdLoader.loadBanner. */
package app.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.wifi.adsdk.consts.WiFiADModel;

import app.ads.callback.AdCallback;

public class BannerAdRequest {
    final Context context;
    FrameLayout container;
    WiFiADModel model;
    String key;
    boolean refreshOver;
    AdCallback callback;

    public BannerAdRequest(Context context) {
        this.context = context;
    }

    public void setContainer(FrameLayout container) {
        this.container = container;
    }

    public void setModel(WiFiADModel model) {
        this.model = model;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setRefreshOver(boolean refreshOver) {
        this.refreshOver = refreshOver;
    }

    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }
}
