/*
 * Animator listener that sets the layout to INVISIBLE when its animation ends, so it is hidden but
 * keeps its space in the layout.
 */
package com.cyreto.android3

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.support.constraint.ConstraintLayout
import android.view.View

class HideQuizAnimatorListener(private val layout: ConstraintLayout) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        layout.visibility = View.INVISIBLE
    }

}
