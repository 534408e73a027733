package com.cyreto.android3

import android.content.DialogInterface
import android.content.Intent

/**
 * Opens SurveyActivity from the branch where single player is unavailable.
 */
class NoSinglePlayOpenSurveyListener(private val handler: EarnTicketsClickListener): DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        val intent = Intent(handler.activity, SurveyActivity::class.java)
        handler.activity.startActivity(intent)
    }
}
