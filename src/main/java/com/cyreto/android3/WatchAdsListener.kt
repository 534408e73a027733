/*
 * Plays the activity's rewarded video ad when the dialog's Watch Ads button is pressed.
 */
package com.cyreto.android3

import android.content.DialogInterface

class WatchAdsListener(private val handler: EarnTicketsClickListener): DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        handler.activity.mRewardedVideoAd.show()
    }
}
