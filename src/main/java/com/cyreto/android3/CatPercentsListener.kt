package com.cyreto.android3

import android.widget.TextView

import com.github.nkzawa.emitter.Emitter
import com.cyreto.android3.helpers.CyreToHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * "cat_percents" {a, b}: the live percents of the two categories, shown while the vote is open.
 */
class CatPercentsListener(private val activity: GameActivity): Emitter.Listener {

    override fun call(vararg args: Any?) {
        if (args[0] != null && activity.catPercent) {
            val message: String = args[0].toString()
            try {
                val obj = JSONObject(message.substring(message.indexOf("{"), message.lastIndexOf("}") + 1))
                val a = CyreToHelper.getVal(obj, "a", "0")
                val b = CyreToHelper.getVal(obj, "b", "0")
                activity.runOnUiThread {
                    activity.findViewById<TextView>(R.id.catePercent1).text = "$a%"
                    activity.findViewById<TextView>(R.id.catePercent2).text = "$b%"
                }
            } catch (e: JSONException) {
            }
        }
    }
}
