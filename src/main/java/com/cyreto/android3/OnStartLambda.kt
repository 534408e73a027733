/*
 * When invoked, this function object posts a refresh of the tickets and skips labels to the UI
 * thread. It then starts socketHandler, sets the video volume, brings the video forward and calls
 * gameStatusVideo, all on the calling thread.
 */
package com.cyreto.android3

import android.widget.TextView

class OnStartLambda(private val activity: GameActivity) : () -> Unit {
    override fun invoke() {
        onStartActions()
    }

    fun onStartActions() {
        with(activity) {
            runOnUiThread {
                findViewById<TextView>(R.id.ticketsLbl).text = tickets.toString()
                findViewById<TextView>(R.id.skipNum).text = activeSkips.toString()
            }
            socketHandler()

            mVideoView.setVolume(2f, 2f)
            mVideoView.runInForeground()
            activity.gameStatusVideo()
        }
    }
}
