/* Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve: what a full-screen
 * ad tells the app while it is shown. */
package com.google.android.gms.ads;

/**
 * Lacks the onAdClicked and onAdImpression hooks that Google's class has.
 */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
