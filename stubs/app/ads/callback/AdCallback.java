/* Stand-in for the banner-ad SDK's callback, which no public repository serves: what a banner
 * request tells the app. */
package app.ads.callback;

public interface AdCallback {
    void onAdLoaded();

    void onAdFailed();

    void onAdClicked();
}
