/*
 * Fills the two vote buttons, then fades the vote board in over 200 ms and sets it visible again
 * when the fade ends.
 */
package com.cyreto.android3

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.TextView

class ShowVotesRunnable(private val activity: GameActivity) : Runnable {

    override fun run() {
        activity.findViewById<TextView>(R.id.vote1).text = "Push On!"
        // Cash games put a dollar sign before the amount and ticket games do not, so an amount of
        // 5 shows "Cash Out $5" or "Cash Out 5".
        if (!ticketGame) {
            activity.findViewById<TextView>(R.id.vote2).text = "Cash Out $" + activity.votCashAmount
        } else {
            activity.findViewById<TextView>(R.id.vote2).text = "Cash Out " + activity.votCashAmount
        }

        val voteBoard = activity.findViewById<ConstraintLayout>(R.id.voteBoard)
        // Alpha is set to zero before the board becomes visible, so it fades in rather than
        // appearing at once.
        voteBoard.alpha = 0.0f
        voteBoard.visibility = View.VISIBLE
        val vAnim = activity.findViewById<ConstraintLayout>(R.id.voteBoard).animate()
        vAnim.alpha(1.0f).duration = 200
        vAnim.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                activity.findViewById<ConstraintLayout>(R.id.voteBoard).visibility = View.VISIBLE
            }
        })
    }
}
