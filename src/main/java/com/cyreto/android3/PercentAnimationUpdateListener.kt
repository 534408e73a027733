/*
 * Shows each animated value in the TextView followed by a percent sign, so an Int value of 42 is
 * shown as "42%".
 */
package com.cyreto.android3

import android.animation.ValueAnimator
import android.widget.TextView

class PercentAnimationUpdateListener(private val textView: TextView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        textView.text = animator.animatedValue.toString() + "%"
    }
}
