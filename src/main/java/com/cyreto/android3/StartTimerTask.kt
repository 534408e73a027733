/*
 * Counts down a shared seconds value, showing it on a button or a status string, and starts the
 * game or a profile dialog once through flags on HomeActivity.
 */
package com.cyreto.android3

import android.widget.Button
import java.util.TimerTask
import kotlin.jvm.internal.Ref

class StartTimerTask(private var activity: HomeActivity, private var time: Ref.IntRef, private var timeBtn: Button): TimerTask() {
    override fun run() {
        // For 90061 seconds: day 1, hours 3661/3600 = 1, minutes 61/60 = 1, seconds 1.
        val day = time.element / 3600 / 24
        val hours = time.element % (3600 * 24) / 3600
        val minutes = (time.element % 3600) / 60
        val seconds = (time.element % 3600) % 60
        val text = if(day > 0){
            if(day == 1){
                day.toString() + "Day " +  activity.getStringFrom(hours) + ":" + activity.getStringFrom(minutes) + ":" +  activity.getStringFrom(seconds)
            }else{
                day.toString() + "Days " +  activity.getStringFrom(hours) + ":" + activity.getStringFrom(minutes) + ":" +  activity.getStringFrom(seconds)
            }
        }else{
            activity.getStringFrom(hours) + ":" + activity.getStringFrom(minutes) + ":" +  activity.getStringFrom(seconds)
        }
        activity.runOnUiThread {
            // Tap-to-play shows while 60 to 299 seconds remain; hours goes negative only at -3600,
            // as Kotlin division truncates toward zero.
            if (day == 0 && hours == 0 && minutes in 1..4){
                timeBtn.text = activity.getString(R.string.tapToPlayBtn)
            }else if(hours < 0){
                timeBtn.text = activity.getString(R.string.tooLateBtn)
            }else{
                timeBtn.text = text
            }
        }
        // Decremented on the timer thread after the text is built.
        time.element -= 1

        if(activity.gameState == "pre_game" || activity.gameState == "game"){
            if(activity.canPlay){
                //Pull Game .
                if(activity.shouldAutoPull){
                    // Cleared before openGame so later ticks do not open it again.
                    activity.shouldAutoPull = false
                    activity.openGame()
                }
            }else{
                if(!activity.showProfileRequired){
                    activity.requiredBeforeGameDialog()
                    // Set after the dialog so it appears once.
                    activity.showProfileRequired = true
                }
            }
        }
    }

}
