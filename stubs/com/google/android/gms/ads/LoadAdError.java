/* Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve: the error an ad
 * reports when it cannot be loaded. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /**
     * Takes only a message, unlike Google's constructor.
     */
    public LoadAdError(String message) {
        super(message);
    }
}
