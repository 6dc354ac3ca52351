/* Stand-in for the banner-ad SDK's loader, which no public repository serves. No network:
 * preload fetches nothing, and loadBanner puts a plain "Ad" placeholder into the container and
 * reports it loaded. */
package app.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.List;

public class AdLoader {
    public static AdLoader instance;

    public static synchronized AdLoader getInstance() {
        if (instance == null) {
            instance = new AdLoader();
        }
        return instance;
    }

    public void preload(Context context, List<AdConfig> configs) {
        // nothing to fetch: loadBanner fills the container at once
    }

    public void loadBanner(BannerAdRequest request) {
        TextView placeholder = new TextView(request.context);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.LTGRAY);
        request.container.addView(placeholder);
        if (request.callback != null) {
            request.callback.onAdLoaded();
        }
    }

    public static class AdConfig {
        public void setKey(String key) {
        }

        public void setAdUnitId(String adUnitId) {
        }
    }
}
