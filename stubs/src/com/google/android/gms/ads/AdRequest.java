// Stand-in for Google Mobile Ads' AdRequest (play-services-ads): no ad service is reached.
// Only what the app calls: AdRequest.Builder().build().
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
