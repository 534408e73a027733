/*
 * Handles the tickLimit dialog. The positive button adds tickLimit to tickets, enables reward
 * tickets and records the new total. Any other button just disables reward tickets. Both paths
 * call userJoinGame and then refresh the tickets label.
 */
package com.cyreto.android3

import android.content.DialogInterface
import android.widget.TextView

class PreJoinLimitYesNoListener(private val activity: GameActivity) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        if (i == DialogInterface.BUTTON_POSITIVE) {
            with(activity) {
                tickets += tickLimit
                shouldUseRewardTickets = true
                // rewardTickets holds the whole new total, not just the bonus. For example, 20
                // tickets with a tickLimit of 5 give 25 for both.
                rewardTickets = tickets
                userJoinGame()
            }
        } else {
            with(activity) {
                shouldUseRewardTickets = false
                userJoinGame()
            }
        }
        activity.runOnUiThread {
            with(activity) {
                findViewById<TextView>(R.id.ticketsLbl).text = tickets.toString()
            }
        }
    }
}
