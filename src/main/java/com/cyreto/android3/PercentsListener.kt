package com.cyreto.android3

import android.widget.TextView

import com.github.nkzawa.emitter.Emitter
import com.cyreto.android3.helpers.CyreToHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * The live percents of a vote's two choices, shown while [open] holds: "cat_percents" {a, b} for the categories,
 * "vote_percents" {yes, no} for push on and cash out.
 */
class PercentsListener(private val activity: GameActivity, private val key1: String, private val key2: String,
                       private val label1: Int, private val label2: Int, private val open: () -> Boolean): Emitter.Listener {

    override fun call(vararg args: Any?) {
        if (args[0] != null && open()) {
            val message: String = args[0].toString()
            try {
                val obj = JSONObject(message.substring(message.indexOf("{"), message.lastIndexOf("}") + 1))
                val percent1 = CyreToHelper.getVal(obj, key1, "0")
                val percent2 = CyreToHelper.getVal(obj, key2, "0")
                activity.runOnUiThread {
                    activity.findViewById<TextView>(label1).text = "$percent1%"
                    activity.findViewById<TextView>(label2).text = "$percent2%"
                }
            } catch (e: JSONException) {
            }
        }
    }
}
