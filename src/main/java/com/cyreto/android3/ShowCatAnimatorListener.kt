/*
 * Listens to an animation and sets the given layout to VISIBLE once it ends, after the base
 * class's own end handling.
 */
package com.cyreto.android3

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.support.constraint.ConstraintLayout
import android.view.View

class ShowCatAnimatorListener(private val layout: ConstraintLayout): AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        layout.visibility = View.VISIBLE
    }

}
