/*
 * Handles the reward-ticket dialog. Both the positive and the negative button switch
 * shouldUseRewardTickets off, but only the positive button also subtracts reward from tickets. The
 * tickets label is refreshed on the UI thread whichever button was pressed.
 */
package com.cyreto.android3

import android.content.DialogInterface
import android.widget.TextView

class GameStatusYesNoListener(private val activity: GameActivity) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {

        if (i == DialogInterface.BUTTON_POSITIVE) {
            with(activity) {
                shouldUseRewardTickets = false
                // For example, 50 tickets with a reward of 10 leave 40.
                tickets -= reward
            }
        } else if (i == DialogInterface.BUTTON_NEGATIVE) {
            activity.shouldUseRewardTickets = false
        }

        with(activity) {
            runOnUiThread {
                findViewById<TextView>(R.id.ticketsLbl).text = tickets.toString()
            }
        }
    }
}
