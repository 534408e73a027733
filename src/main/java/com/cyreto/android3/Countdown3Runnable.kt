/*
 * Shows 3 in the countdown label and fades it in over 1000 ms; it changes a view, so it must run
 * on the main thread.
 */
package com.cyreto.android3

import android.widget.TextView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

class Countdown3Runnable(private val activity: SinglePlayActivity) : Runnable {
    override fun run() {
        val lbl = activity.findViewById<TextView>(R.id.countdownLbl)
        lbl.text = "3"
        YoYo.with(Techniques.FadeIn).duration(1000).playOn(activity.findViewById<TextView>(R.id.countdownLbl))
    }
}
