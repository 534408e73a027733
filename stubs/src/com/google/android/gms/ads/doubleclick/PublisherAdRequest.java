// Stand-in for Google Mobile Ads' PublisherAdRequest (play-services-ads): PublisherAdRequest.Builder().build() only.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
    private PublisherAdRequest() {}

    public static final class Builder {
        public PublisherAdRequest build() { return new PublisherAdRequest(); }
    }
}
