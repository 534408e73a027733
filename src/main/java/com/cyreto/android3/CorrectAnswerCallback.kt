/*
 * Marks the correct answer once an earlier YoYo animation ends. When run as that animation's end
 * callback, it reads the letter in the activity's quizCorrect through its owner, gives the
 * matching answer TextView the quest_correct background, shakes it for 1000 ms, and then invokes
 * the owner's callback. The four answer views are nullable, but the view for the matched letter
 * must be non-null or the !! throws.
 */
package com.cyreto.android3

import android.animation.Animator
import android.support.v4.content.res.ResourcesCompat
import android.widget.TextView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

internal class CorrectAnswerCallback(private val owner: UpdateCorrectAnswerRunnable, private var answerA: TextView?, private var answerB: TextView?, private var answerC: TextView?, private var answerD: TextView?) : YoYo.AnimatorCallback {
    /**
     * The animator argument is not used. If quizCorrect is anything other than "a", "b", "c" or
     * "d", no branch runs, nothing is highlighted and the owner's callback is never invoked.
     */
    override fun call(animator: Animator) {
        when {
            owner.activity.quizCorrect == "a" -> {
                // The background is set before the shake starts, so the highlight stays visible
                // for the whole animation.
                answerA!!.background = ResourcesCompat.getDrawable(owner.activity.resources, R.drawable.quest_correct, null)
                YoYo.with(Techniques.Shake)
                        .duration(1000)
                        .onEnd(object: YoYo.AnimatorCallback {
                            override fun call(animator: Animator) {
                                // The owner's callback runs only after the 1000 ms shake ends, so
                                // whatever follows waits for the highlight to finish.
                                owner.callback.invoke()
                            }
                        })
                        .playOn(answerA!!)
            }
            owner.activity.quizCorrect == "b" -> {
                answerB!!.background = ResourcesCompat.getDrawable(owner.activity.resources, R.drawable.quest_correct, null)
                YoYo.with(Techniques.Shake)
                        .duration(1000)
                        .onEnd(object: YoYo.AnimatorCallback {
                            override fun call(animator: Animator) {
                                owner.callback.invoke()
                            }
                        })
                        .playOn(answerB!!)
            }
            owner.activity.quizCorrect == "c" -> {
                answerC!!.background = ResourcesCompat.getDrawable(owner.activity.resources, R.drawable.quest_correct, null)
                YoYo.with(Techniques.Shake)
                        .duration(1000)
                        .onEnd(object: YoYo.AnimatorCallback {
                            override fun call(animator: Animator) {
                                owner.callback.invoke()
                            }
                        })
                        .playOn(answerC!!)
            }
            owner.activity.quizCorrect == "d" -> {
                answerD!!.background = ResourcesCompat.getDrawable(owner.activity.resources, R.drawable.quest_correct, null)
                YoYo.with(Techniques.Shake)
                        .duration(1000)
                        .onEnd(object: YoYo.AnimatorCallback {
                            override fun call(animator: Animator) {
                                owner.callback.invoke()
                            }
                        })
                        .playOn(answerD!!)
            }
        }
    }
}
