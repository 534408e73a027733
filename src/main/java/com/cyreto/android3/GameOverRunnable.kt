/*
 * Builds and shows the end-of-quiz alert from the activity's tickets value, read as correct
 * answers out of 10. Pressing Great calls loadInterstitialAd, so the ad is only requested after
 * the player confirms.
 */
package com.cyreto.android3

import android.support.v7.app.AlertDialog

/*
Display alert with information regarding the correct answers and track of reward tickets, then load ad once confirmed
 */
class GameOverRunnable(private val activity: SinglePlayActivity) : Runnable {
    override fun run() {
        val builder = AlertDialog.Builder(activity)
        // A perfect score doubles the reward: 10 correct reports 20 tickets, while 7 correct
        // reports 7.
        if (activity.tickets == 10) {
            builder.setMessage("You got ${activity.tickets}/10! That means you earned ${activity.tickets * 2} reward tickets to use in next game!")
                    .setPositiveButton("Great") { _, _ ->
                        activity.loadInterstitialAd()
                    }
            // The Game Over title is added only when the activity's title is not an empty string.
            if (activity.title != "") {
                builder.setTitle("Game Over!")
            }
        } else {
            builder.setMessage("You got ${activity.tickets}/10! That means you earned ${activity.tickets} reward tickets to use in next game!")
                    .setPositiveButton("Great") { _, _ ->
                        activity.loadInterstitialAd()
                    }
            if (activity.title != "") {
                builder.setTitle("Game Over!")
            }
        }
        builder.show()
    }
}
