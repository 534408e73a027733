package com.cyreto.android3

import android.widget.Button
import java.util.TimerTask

/**
 * Runs on the Timer's own thread, so the view change is posted back through runOnUiThread.
 */
class JoinUnlockTask(private val handler: JoinClickListener): TimerTask() {
    override fun run() {
        // Ends the tap's timer and its thread after this run. No tap is taken until the flag below
        // is cleared, so handler.timer is still the one that runs this task.
        handler.timer.cancel()
        println("Change Join Button to False again")
        handler.activity.disableJoinBtn = false
        // Re-arms auto pull so the next accepted tap can open the game again.
        handler.activity.shouldAutoPull = true
        handler.activity.runOnUiThread(object : Runnable {
            override fun run() {
                val fab: Button = handler.activity.findViewById(R.id.joinBtn) as Button
                fab.text = ""
            }
        })
        // The task cancels itself after the first run, so it fires once at 5 s and the 10 s period
        // never repeats.
        this.cancel()
    }
}
