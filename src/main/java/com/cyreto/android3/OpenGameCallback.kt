/*
 * Handles the result of a join attempt; a false result does nothing. On success it saves the join
 * time and flags a late join if the game is already running. On the UI thread it then releases the
 * home screen's rewarded ad, timer and socket, and after one second it opens GameActivity.
 */
package com.cyreto.android3

import android.content.Context
import android.content.Intent
import java.util.Timer
import java.util.TimerTask

internal class OpenGameCallback constructor(private val activity: HomeActivity) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        if (success) {
            activity
                    .applicationContext
                    .getSharedPreferences("com.cyreto.android.gameData", Context.MODE_PRIVATE)
                    .edit()
                    .let {
                        // Integer division keeps whole seconds, so 12345 ms is stored as 12.
                        it.putLong("joinGameTime", (System.currentTimeMillis() / 1000L))
                        it.apply()
                    }
            // A state of "game" means play had already begun when the join succeeded.
            if (activity.gameState == "game") {
                didJoinLate = true
            }
            activity.runOnUiThread {
                activity.mRewardedVideoAd.destroy(activity)
                activity.timer.cancel()
                activity.timer.purge()
                if (activity.socket != null) {
                    activity.socket?.disconnect()
                }
            }
            // This one-shot timer cancels itself after its single run so its thread ends; clearing
            // gameState afterwards stops the game from counting as already running.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    activity.startActivity(Intent(activity, GameActivity::class.java))
                    activity.gameState = ""
                    timer.cancel()
                }
            }, 1000L)
        }
    }
}
