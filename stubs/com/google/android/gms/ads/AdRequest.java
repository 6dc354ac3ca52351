/* Stand-in for the Google Mobile Ads SDK, which Maven Central does not serve: a request carries
 * nothing, since the stand-in loads no ad from the network. */
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * Has no targeting setters, unlike Google's builder.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
