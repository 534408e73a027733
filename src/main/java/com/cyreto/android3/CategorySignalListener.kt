/*
 * Handles the category socket event. It resets the category UI and parses the embedded JSON into
 * two category labels and an event id. It then shows the labels on the UI thread, hides other
 * views, enables the category buttons and shows the category view.
 */
package com.cyreto.android3

import android.widget.TextView

import com.github.nkzawa.emitter.Emitter
import com.cyreto.android3.helpers.CyreToHelper

import org.json.JSONException
import org.json.JSONObject

class CategorySignalListener(private val activity: GameActivity): Emitter.Listener {

    override fun call(vararg args: Any?) {
        if (args[0] != null) {
            activity.resetCatUI()
            var message: String = args[0].toString()
            System.out.println("CATEGORY")
            System.out.println(message)
            try {
                // Only the text from the first "{" to the last "}" is parsed, so anything around
                // the object is dropped.
                val first = message.indexOf("{")
                val last = message.lastIndexOf("}") + 1
                message = message.substring(first,last)
                val obj = JSONObject(message)

                activity.catPercent = true
                activity.cat1 = CyreToHelper.getVal(obj,"a","")
                activity.cat2 = CyreToHelper.getVal(obj,"b","")
                activity.catEvent = CyreToHelper.getVal(obj,"event_id","")

            } catch (e: JSONException) {
                // Bad JSON still turns the flag on, with empty labels and event id, so the
                // category view shows blank labels.
                activity.catPercent = true
                activity.cat1 = ""
                activity.cat2 = ""
                activity.catEvent = ""
            }

            // The fields are set before this is posted, so the UI thread reads the values parsed
            // above.
            activity.runOnUiThread {
                activity.findViewById<TextView>(R.id.cate1).text = activity.cat1
                activity.findViewById<TextView>(R.id.cate2).text = activity.cat2
            }

            // These calls run on the listener's own thread, not inside runOnUiThread.
            activity.hideAll()
            activity.enableCatBtns()
            activity.showCat()
        }
    }
}
