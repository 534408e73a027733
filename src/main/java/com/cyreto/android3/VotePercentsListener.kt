package com.cyreto.android3

import android.widget.TextView

import com.github.nkzawa.emitter.Emitter
import com.cyreto.android3.helpers.CyreToHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * "vote_percents" {yes, no}: the live percents of push on and cash out, shown while the vote is open.
 */
class VotePercentsListener(private val activity: GameActivity): Emitter.Listener {

    override fun call(vararg args: Any?) {
        if (args[0] != null && activity.votPercent) {
            val message: String = args[0].toString()
            try {
                val obj = JSONObject(message.substring(message.indexOf("{"), message.lastIndexOf("}") + 1))
                val yes = CyreToHelper.getVal(obj, "yes", "0")
                val no = CyreToHelper.getVal(obj, "no", "0")
                activity.runOnUiThread {
                    activity.findViewById<TextView>(R.id.votePercent1).text = "$yes%"
                    activity.findViewById<TextView>(R.id.votePercent2).text = "$no%"
                }
            } catch (e: JSONException) {
            }
        }
    }
}
