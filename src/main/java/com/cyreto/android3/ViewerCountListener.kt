/*
 * Takes the first event argument as a Long, shortens it with formatBigNum, and writes it to the
 * online label on the UI thread; a null argument changes nothing.
 */
package com.cyreto.android3

import android.widget.TextView

import com.github.nkzawa.emitter.Emitter

/**
 * "update_viewer_count" count: the number of viewers, e.g. 1234 shows 1.2k.
 */
class ViewerCountListener(private val activity: GameActivity): Emitter.Listener {

    override fun call(vararg args: Any?) {
        if (args[0] != null) {
            val count = activity.formatBigNum(args[0].toString().toLong())
            activity.runOnUiThread {
                activity.findViewById<TextView>(R.id.onlineLbl).text = count
            }
        }
    }
}
