package com.cyreto.android3

import android.content.DialogInterface
import android.widget.TextView

/**
 * The positive button adds reward to tickets, turns on reward tickets and stores the total in
 * rewardTickets, while any other button turns them off. Either way, userJoinGame runs before the
 * label refresh.
 */
class PreJoinRewardYesNoListener(private val activity: GameActivity) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        if (i == DialogInterface.BUTTON_POSITIVE) {
            with(activity) {
                tickets += reward
                shouldUseRewardTickets = true
                // For example, 30 tickets plus a reward of 10 set both tickets and rewardTickets
                // to 40.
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
