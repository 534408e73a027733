package com.cyreto.android3

import android.content.DialogInterface
import android.content.Intent

/**
 * Opens SurveyActivity from the home screen when the survey button is pressed, also from the branch where single
 * player is unavailable.
 */
class OpenSurveyListener(private val handler: EarnTicketsClickListener): DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        val intent = Intent(handler.activity, SurveyActivity::class.java)
        handler.activity.startActivity(intent)
    }
}
