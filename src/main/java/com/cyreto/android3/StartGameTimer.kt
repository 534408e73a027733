/*
 * Runs the pre-game countdown and then starts play. On each tick it picks a countdown step from
 * the time left and posts it to the UI thread. On finish, it either starts the game or shows a
 * quit dialog when no question data has loaded.
 */
package com.cyreto.android3

import android.os.CountDownTimer
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

class StartGameTimer(private val activity: SinglePlayActivity, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onFinish() {
        // Play starts only when questData is non-empty. Otherwise the only way out is the dialog's
        // Quit button.
        if(activity.questData.length > 0) {
            activity.runOnUiThread(HideCountdownRunnable(activity))


            // Loop -1 repeats the background sound until it is stopped, at volume 0.1 on both
            // channels.
            activity.mSoundPool.play(activity.singleBgrSoundId, 0.1f, 0.1f, 1, -1, 1f)
            // The countdown is hidden first, and then the current question index chosen by the
            // activity is loaded.
            activity.loadQuestion(activity.quizCurrentQuest)
        } else {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage("Can't load data. Please quit and start again")
                    .setPositiveButton("Quit", FinishOnClickListener(activity))
            activity.runOnUiThread(ShowDialogRunnable(builder))
        }
    }

    override fun onTick(millisUntilFinished: Long) {

        // The branches go from the most time left down to the least; a tick with 3500 ms left runs
        // Countdown3Runnable. Ticks at 1000 ms or less do nothing, so "1" stays shown until
        // onFinish runs.
        if(millisUntilFinished > 5000) {
            activity.runOnUiThread(Countdown5Runnable(activity))

        } else if(millisUntilFinished > 4000) {
            activity.runOnUiThread(Countdown4Runnable(activity))

        } else if(millisUntilFinished > 3000) {
            activity.runOnUiThread(Countdown3Runnable(activity))

        } else if(millisUntilFinished > 2000) {
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    val countdownView = activity.findViewById<View>(R.id.countdownLbl) as TextView
                    countdownView.setText("2")
                    // The label text is changed before the fade starts, so each number fades in
                    // fresh over 1000 ms.
                    YoYo.with(Techniques.FadeIn)
                            .duration(1000)
                            .playOn(activity.findViewById<View>(R.id.countdownLbl) as TextView)
                }
            })

        } else if(millisUntilFinished > 1000) {
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    val countdownView = activity.findViewById<View>(R.id.countdownLbl) as TextView
                    countdownView.setText("1")
                    YoYo.with(Techniques.FadeIn)
                            .duration(1000)
                            .playOn(activity.findViewById<View>(R.id.countdownLbl) as TextView)
                }
            })

        }
    }
}
