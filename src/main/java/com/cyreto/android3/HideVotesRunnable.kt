/*
 * Fades the vote board to transparent over activity.aniDuration, then sets it INVISIBLE and runs
 * callback. Whatever callback starts therefore waits for the fade to finish.
 */
package com.cyreto.android3

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.support.constraint.ConstraintLayout
import android.view.View

class HideVotesRunnable(private val activity: GameActivity, private val callback: () -> Unit) : Runnable{
  override fun run() {
    val layout = activity.findViewById<ConstraintLayout>(R.id.voteBoard)
    // Resetting alpha to 1 makes the fade start from fully visible, even if the board was left
    // partly faded.
    layout.alpha = 1f
    activity.findViewById<ConstraintLayout>(R.id.voteBoard).animate().alpha(0f).setDuration(activity.aniDuration).setListener(
      object: AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
          super.onAnimationEnd(animation)
          val layout = activity.findViewById<ConstraintLayout>(R.id.voteBoard)
          layout.visibility = View.INVISIBLE
          callback()
        }
      }
    )
  }

}
