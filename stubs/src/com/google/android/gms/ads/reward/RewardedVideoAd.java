// Stand-in for Google Mobile Ads' RewardedVideoAd (play-services-ads): no ad service is reached.
// An ad loads at once (onRewardedVideoAdLoaded, posted to the main thread); show() of a loaded ad plays through:
// opened, started, rewarded once, completed, closed. After destroy() no callback is made.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) { this.listener = listener; }

    public void loadAd(String adUnitId, AdRequest request) {
        main.post(() -> {
            if (destroyed) return;
            loaded = true;
            if (listener != null) listener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isLoaded() { return loaded && !destroyed; }

    public void show() {
        if (!isLoaded()) return;
        loaded = false;
        main.post(() -> {
            if (destroyed || listener == null) return;
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            listener.onRewarded(new RewardItem() {});
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoAdClosed();
        });
    }

    public void resume(Context context) {}

    public void pause(Context context) {}

    public void destroy(Context context) {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
