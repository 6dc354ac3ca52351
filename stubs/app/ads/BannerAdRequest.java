/* Stand-in for the banner-ad SDK's request, which no public repository serves: keeps what
 * AdLoader.loadBanner reads. */
package app.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.wifi.adsdk.consts.WiFiADModel;

import app.ads.callback.AdCallback;

public class BannerAdRequest {
    final Context context;
    FrameLayout container;
    AdCallback callback;

    public BannerAdRequest(Context context) {
        this.context = context;
    }

    public void setContainer(FrameLayout container) {
        this.container = container;
    }

    public void setModel(WiFiADModel model) {
    }

    public void setKey(String key) {
    }

    public void setRefreshOver(boolean refreshOver) {
    }

    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }
}
