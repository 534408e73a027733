// Stand-in for Google Mobile Ads' banner AdView (play-services-ads): a plain empty view; no ad is fetched.
// loadAd does nothing. No custom XML attributes.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void loadAd(AdRequest request) {}
}
