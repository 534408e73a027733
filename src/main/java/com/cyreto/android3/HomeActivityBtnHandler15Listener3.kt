package com.cyreto.android3

import android.content.DialogInterface

/**
 * Plays the rewarded video that the dialog already found loaded.
 */
class HomeActivityBtnHandler15Listener3(private val handler: HomeActivityBtnHandler15): DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        handler.activity.mRewardedVideoAd.show()
    }
}
