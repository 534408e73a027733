/*
 * Drives a single-play round from a LinearTimer. Each tick turns elapsed time into a fraction that
 * can start a warning sound, a bounce on the timer view and progress colour changes. When the
 * player has answered, or when the timer completes, it runs the same reveal sequence, which ends
 * by calling the activity's updateCorrectAnswer with the callback. The Ref.BooleanRef flags are
 * boxes shared with the code that built the listener, so setting them here is visible there and
 * across calls. endTimer makes the reveal run only once per round, whichever path reaches it
 * first.
 */
package com.cyreto.android3

import android.animation.Animator
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import io.github.krtkush.lineartimer.LinearTimer
import io.github.krtkush.lineartimer.LinearTimerStates
import io.github.krtkush.lineartimer.LinearTimerView

import java.util.Timer
import java.util.TimerTask

import kotlin.jvm.internal.Ref

/**
 * soundRatio is compared against the elapsed fraction, so it is expected to lie between 0 and 1; a
 * value of 1 or more means the sound never plays.
 */
class SinglePlayTimerListener(private val activity: SinglePlayActivity, private var endTimer: Ref.BooleanRef,
                              private val callback: () -> Unit,
                              private val totalMillis: Long,
                              private val soundRatio: Double,
                              private var soundPlayed: Ref.BooleanRef,
                              private var stopAnimation: Ref.BooleanRef,
                              private var animationPlayed: Ref.BooleanRef) : LinearTimer.TimerListener {
    override fun animationComplete() {
        // If an answer already set endTimer during a tick, completion does nothing, which stops
        // the reveal from running twice.
        if(!endTimer.element) {
            println("TIMER COMPLETED")
            endTimer.element = true


            // java.util.Timer runs its task on a background thread after 1000 ms, so all view work
            // is posted to the UI thread. The task cancels its timer, which ends that thread.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()

                    activity.runOnUiThread(object : Runnable {
                        override fun run() {
                            val tvTimeUp = activity.findViewById<View>(R.id.timeUpLbl) as TextView
                            val answerTitle= activity.findViewById<View>(R.id.answerTitle) as TextView
                            val answerGroupLayout = activity.findViewById<View>(R.id.answerGroup) as LinearLayout
                            // The answer group slides down while the time-up label slides up; both
                            // run for 1000 ms at the same time.
                            YoYo.with(Techniques.SlideOutDown)
                                    .duration(1000)
                                    .playOn(answerGroupLayout)
                            YoYo.with(Techniques.SlideOutUp)
                                    .duration(1000)
                                    .onEnd(object: YoYo.AnimatorCallback {
                                        override fun call(animator: Animator) {
                                            // The title only becomes visible after the label has
                                            // finished sliding. It then fades in and fades out, so
                                            // the reveal lasts about 3000 ms after the 1000 ms
                                            // delay.
                                            answerTitle.visibility = View.VISIBLE
                                            YoYo.with(Techniques.FadeIn)
                                                    .duration(1000)
                                                    .onEnd(object : YoYo.AnimatorCallback {
                                                        override fun call(animator: Animator) {
                                                            YoYo.with(Techniques.FadeOut)
                                                                    .duration(1000)
                                                                    .onEnd(object: YoYo.AnimatorCallback {
                                                                        override fun call(animator: Animator) {
                                                                            answerTitle.visibility = View.INVISIBLE
                                                                            // The title is hidden again before the correct
                                                                            // answer is shown, so it does not stay visible for
                                                                            // the next question.
                                                                            activity.updateCorrectAnswer(callback)
                                                                        }
                                                                    })
                                                                    .playOn(answerTitle)
                                                        }
                                                    })
                                                    .playOn(answerTitle)
                                        }
                                    })
                                    .playOn(tvTimeUp)
                        }
                    })
                }
            }, 1000)


        }
    }

    override fun onTimerReset() {
        println("TIMER RESET")
    }

    /**
     * Divides the tick value by totalMillis and treats the result as the elapsed fraction; with
     * totalMillis 10000, a tick of 6000 gives 0.6.
     */
    override fun timerTick(tickUpdateInMillis: Long) {
        // Fraction of the total time that has elapsed
        val elapsedFraction = tickUpdateInMillis.toDouble() / totalMillis.toDouble()
        // soundPlayed makes the sound play only once: with soundRatio 0.7, the first tick above
        // 70% plays it and later ticks skip it.
        if(elapsedFraction > this.soundRatio && !this.soundPlayed.element) {

            // Plays at volume 0.3 on both channels, priority 1, with loop 0 (a single play) and
            // normal rate.
            activity.mSoundPool.play(activity.timerSoundId, 0.3f, 0.3f, 1, 0, 1f)
            soundPlayed.element = true
        }

        // Once an answer sets stopAnimation, later ticks no longer change the timer's colour or
        // start the bounce.
        if(!this.stopAnimation.element) {
            // The bounce starts at most once per round, after half the time has passed, and only
            // if the player has not answered yet.
            if(elapsedFraction > 0.5 && !this.animationPlayed.element && !activity.answered) {
                YoYo.with(Techniques.BounceIn)
                        .duration(1000)
                        .repeat(5)
                        .playOn(activity.findViewById<View>(R.id.timerBox) as LinearTimerView)
                animationPlayed.element = true

            }
            when {
                // The checks go from the highest threshold down, so 0.9 turns red rather than
                // yellow; at 0.6 the colour is orange, at 0.45 yellow, and at 0.4 or below the
                // colour is left unchanged.
                elapsedFraction > 0.8 ->
                    (activity.findViewById<View>(R.id.timerBox) as LinearTimerView).setProgressColor(Color.RED)
                elapsedFraction > 0.5 ->
                    (activity.findViewById<View>(R.id.timerBox) as LinearTimerView).setProgressColor(Color.rgb(255, 165, 0))
                elapsedFraction > 0.4 ->
                    (activity.findViewById<View>(R.id.timerBox) as LinearTimerView).setProgressColor(Color.YELLOW)
            }
        }

        // The tick is where an answer is noticed: the activity sets answered and the next tick
        // ends the round.
        if(activity.answered) {
            // The timer is paused only while it is active, which avoids pausing it when it is in
            // any other state.
            if(activity.timer.state == LinearTimerStates.ACTIVE) {
                activity.timer.pauseTimer()
            }
            // Setting endTimer stops animationComplete from starting a second reveal if the timer
            // later completes.
            endTimer.element = true
            // answered is cleared so the following ticks do not run this branch again.
            activity.answered = false
            stopAnimation.element = true

            // This is the same reveal as on completion, but it starts at once with no 1000 ms
            // delay, and its view work is posted to the UI thread.
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    val tvTimeUp = activity.findViewById<View>(R.id.timeUpLbl) as TextView
                    val answerTitle= activity.findViewById<View>(R.id.answerTitle) as TextView
                    val answerGroupLayout = activity.findViewById<View>(R.id.answerGroup) as LinearLayout
                    YoYo.with(Techniques.SlideOutDown)
                            .duration(1000)
                            .playOn(answerGroupLayout)
                    YoYo.with(Techniques.SlideOutUp)
                            .duration(1000)
                            .onEnd(object: YoYo.AnimatorCallback {
                                override fun call(animator: Animator) {
                                    answerTitle.visibility = View.VISIBLE
                                    YoYo.with(Techniques.FadeIn)
                                            .duration(1000)
                                            .onEnd(object : YoYo.AnimatorCallback {
                                                override fun call(animator: Animator) {
                                                    YoYo.with(Techniques.FadeOut)
                                                            .duration(1000)
                                                            .onEnd(object: YoYo.AnimatorCallback {
                                                                override fun call(animator: Animator) {
                                                                    answerTitle.visibility = View.INVISIBLE
                                                                    // Control returns to the activity only after the
                                                                    // title has faded out and been hidden.
                                                                    activity.updateCorrectAnswer(callback)
                                                                }
                                                            })
                                                            .playOn(answerTitle)
                                                }
                                            })
                                            .playOn(answerTitle)
                                }
                            })
                            .playOn(tvTimeUp)
                }
            })
        }

    }


}
