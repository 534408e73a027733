package com.cyreto.android3

import android.widget.TextView

import com.github.nkzawa.socketio.client.Ack

/**
 * The server took the skip: one skip is used, saved in users/<uid>/activeSkips and shown.
 */
class SkipBtnAck(private val activity: GameActivity) : Ack {
    override fun call(vararg args: Any?) {
        with(activity) {
            activeSkips -= 1
            db.child("users").child(userID).child("activeSkips").setValue(activeSkips)
            runOnUiThread {
                findViewById<TextView>(R.id.skipNum).text = activeSkips.toString()
            }
        }
    }
}
