// Stand-in for Google Mobile Ads' banner AdView (play-services-ads): a plain empty view; no ad is fetched.
// loadAd only records that a request was made (isLoaded, for tests). No custom XML attributes.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private boolean loaded;

    public AdView(Context context) { super(context); }
    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void loadAd(AdRequest request) { loaded = true; }

    /** Test-only: whether loadAd was called. */
    public boolean isLoaded() { return loaded; }
}
