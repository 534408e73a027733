/*
 * Handles taps on the join button. It locks further taps and starts a timer whose JoinUnlockTask
 * clears the lock. Depending on gameState and canPlay, it then either opens the game or explains
 * why the player cannot join yet.
 */
package com.cyreto.android3

import android.view.View
import com.tapadoo.alerter.Alerter
import java.util.Timer

class JoinClickListener(val activity: HomeActivity): View.OnClickListener {
    lateinit var timer: Timer

    override fun onClick(p0: View?) {
        // disableJoinBtn stays true until JoinUnlockTask runs, so repeat taps in that window do
        // nothing.
        if (!activity.disableJoinBtn) {
            println("CHECK GAME STATE")
            val state = activity.gameState
            println(state)

            // Re-enables the join button after the first delay
            timer = Timer("default", false)
            // Only the first run at 5000 ms happens, since JoinUnlockTask cancels the timer; the
            // 10000 ms period is never reached.
            timer.scheduleAtFixedRate(JoinUnlockTask(this), 5000L, 10000L)

            println("PROCESS JOIN BTN")
            activity.disableJoinBtn = true
            if (activity.gameState == "pre_game" || activity.gameState == "game") {
                activity.shouldAutoPull = true
                activity.runOnUiThread(JoinLoadingRunnable(this))
                if (activity.canPlay) {
                    if (activity.shouldAutoPull) {
                        activity.shouldAutoPull = false
                        activity.openGame()
                    }
                } else {
                    activity.requiredBeforeGameDialog()
                }
            } else {
                if (activity.canPlay) {
                    Alerter.create(activity)
                        .setText(activity.getString(R.string.earlyJoinTxt))
                        .setBackgroundColorRes(R.color.colorError)
                        .show()
                } else {
                    activity.requiredBeforeGameDialog()
                }
            }

        }
    }
}
