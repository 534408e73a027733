// Stand-in for Google Mobile Ads' AdListener (play-services-ads): the callbacks the stand-in ads call.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdClosed() {}
}
