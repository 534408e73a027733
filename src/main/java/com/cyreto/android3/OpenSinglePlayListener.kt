package com.cyreto.android3

import android.content.DialogInterface
import android.content.Intent

/**
 * Opens SinglePlayActivity when the single player button is pressed, also from the branch where surveys are
 * unavailable.
 */
class OpenSinglePlayListener(private val handler: EarnTicketsClickListener): DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        val intent = Intent(handler.activity, SinglePlayActivity::class.java)
        handler.activity.startActivity(intent)
    }
}
