/*
 * Animates the correct-answer reveal on SinglePlayActivity. correctAnsLabel slides in from above
 * and answerGroup slides in from below, both over 1000 ms. When the answer group's animation ends,
 * CorrectAnswerCallback runs with this runnable and the four answer views.
 */
package com.cyreto.android3

import android.widget.LinearLayout
import android.widget.TextView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

internal class UpdateCorrectAnswerRunnable(internal val activity: SinglePlayActivity, internal val callback: () -> Unit) : Runnable {
    override fun run() {
        val ans1 = activity.findViewById<TextView>(R.id.ans1)
        val ans2 = activity.findViewById<TextView>(R.id.ans2)
        val ans3 = activity.findViewById<TextView>(R.id.ans3)
        val ans4 = activity.findViewById<TextView>(R.id.ans4)
        val correctAnsLabel = activity.findViewById<TextView>(R.id.correctAnsLabel)
        val answerGroup = activity.findViewById<LinearLayout>(R.id.answerGroup)
        YoYo.with(Techniques.SlideInDown).duration(1000).playOn(correctAnsLabel)

        // Both animations start together, and only the end of this one triggers the follow-up.
        // Passing this lets CorrectAnswerCallback reach activity and callback.
        YoYo.with(Techniques.SlideInUp).duration(1000).onEnd(
                CorrectAnswerCallback(this, ans1, ans2, ans3, ans4)
        ).playOn(answerGroup)
    }
}
