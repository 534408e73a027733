/*
 * Reveals the question layout by making it visible at zero alpha and then animating it to full
 * opacity over the activity's aniDuration. The callback runs only from onAnimationEnd, so later
 * steps wait for the fade to finish.
 */
package com.cyreto.android3

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.support.constraint.ConstraintLayout
import android.view.View

/*
Fades the question layout in, then runs the callback
 */
class QuizRevealRunnable(private val activity: SinglePlayActivity, private val callback: () -> Unit) : Runnable {

    override fun run() {
        val layout  = activity.findViewById<ConstraintLayout>(R.id.question_layout)
        // Alpha is reset before the view is shown, so the layout never appears at full opacity
        // before it fades in.
        layout.alpha = 0f
        layout.visibility = View.VISIBLE
        layout.animate()
                .alpha(1f)
                .setDuration(activity.aniDuration)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        layout.visibility = View.VISIBLE
                        callback()
                    }
                })

    }
}
