/* Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve: the error an ad
 * reports when it cannot be shown. */
package com.google.android.gms.ads;

/**
 * Holds only a message, while Google's AdError also carries a code and a domain.
 */
public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
