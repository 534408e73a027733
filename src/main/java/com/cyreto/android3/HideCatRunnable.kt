package com.cyreto.android3

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.support.constraint.ConstraintLayout
import android.view.View

/**
 * Fades the category board out over aniDuration, then hides it and runs callback after the fade ends.
 */
class HideCatRunnable(private val activity: GameActivity, private val callback: () -> Unit) : Runnable{
  override fun run() {
    val layout = activity.findViewById<ConstraintLayout>(R.id.cateBoard)
    // Forced to 1 so the fade always starts fully visible.
    layout.alpha = 1f
    layout.animate().alpha(0f).setDuration(activity.aniDuration).setListener(
      object: AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
          super.onAnimationEnd(animation)
          layout.visibility = View.INVISIBLE
          callback()
        }
      }
    )
  }

}
