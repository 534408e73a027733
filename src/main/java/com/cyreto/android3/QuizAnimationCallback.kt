package com.cyreto.android3

import android.animation.Animator
import com.daimajia.androidanimations.library.YoYo

/*
Runs the given callback when the animation ends
 */
class QuizAnimationCallback(private val callback: () -> Unit) : YoYo.AnimatorCallback {
    /**
     * The animator argument is ignored and may be null.
     */
    override fun call(animator: Animator?) {
        callback()
    }
}
