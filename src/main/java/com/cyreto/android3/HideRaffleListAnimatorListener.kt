/*
 * When the animation ends, this listener sets the given layout to GONE, removing it from view and
 * from layout measurement.
 */
package com.cyreto.android3

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.support.constraint.ConstraintLayout
import android.view.View

class HideRaffleListAnimatorListener(private val layout: ConstraintLayout) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        layout.visibility = View.GONE
    }

}
