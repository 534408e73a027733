/*
 * Shows 5 in the countdown label with a 1000 ms fade-in; like the other countdown steps, it must
 * be posted to the main thread.
 */
package com.cyreto.android3

import android.widget.TextView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

//Set the countdownLbl text
class Countdown5Runnable(private val activity: SinglePlayActivity) : Runnable {
    override fun run() {
        val lbl = activity.findViewById<TextView>(R.id.countdownLbl)
        lbl.text = "5"
        YoYo.with(Techniques.FadeIn).duration(1000).playOn(activity.findViewById<TextView>(R.id.countdownLbl))
    }
}
