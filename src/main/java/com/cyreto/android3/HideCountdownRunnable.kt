/*
 * Hides the countdown label with GONE, so it also stops taking up layout space; this must run on
 * the main thread.
 */
package com.cyreto.android3

import android.view.View
import android.widget.TextView

/*
Hide the countdown label from view
 */
class HideCountdownRunnable(private val activity: SinglePlayActivity) : Runnable {
    override fun run() {
        val lbl = activity.findViewById<TextView>(R.id.countdownLbl)
        lbl.visibility = View.GONE
    }
}
