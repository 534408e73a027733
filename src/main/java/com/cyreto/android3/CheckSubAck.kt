/*
 * Handles a socket.io acknowledgement about the user's subscription. It cuts the JSON object out
 * of the reply text and resets the level globals and the stored isSub flag to unsubscribed. It
 * then lets SubLevelRunnable set the level on the UI thread.
 */
package com.cyreto.android3

import android.content.SharedPreferences
import com.github.nkzawa.socketio.client.Ack
import com.cyreto.android3.helpers.CyreToHelper
import org.json.JSONObject

class CheckSubAck(val activity: HomeActivity, private val preferences: SharedPreferences): Ack {
    override fun call(vararg args: Any?) {
        val res = "${args[0]}"
        val strt = res.indexOf("{")
        val end  = res.lastIndexOf("}") + 1
        println("Verifying Result: $res")
        val data  = res.substring(strt, end)
        val jRes  = JSONObject(data)
        if (!jRes.isNull("subscription")) {
            val su   = CyreToHelper.getVal(jRes, "subscription", "0")

            // Save the settings
            val editor = preferences.edit()
            // The reset comes first, so any value other than bronze, silver or gold leaves the
            // user unsubscribed.
            subLevel = ""
            starterSkips = 0
            editor.putString("isSub", "0")

            activity.runOnUiThread(SubLevelRunnable(this, su, editor))
            editor.apply()
        }
    }
}
