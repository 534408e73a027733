/*
 * Turns a pot-winners message into GameActivity.Pot entries and stores them in potList. It then
 * lays them out on the UI thread, shows the pot and starts PotHideThread.
 */
package com.cyreto.android3

import com.github.nkzawa.emitter.Emitter
import com.cyreto.android3.helpers.CyreToHelper

import org.json.JSONArray
import org.json.JSONException

/**
 * "show_pot_winners" [{name, amount, photo_url}, ...]: the pot winners' board, shown for 7 s.
 */
class PotSignalListener(val activity: GameActivity): Emitter.Listener {

    override fun call(vararg args: Any?) {
        if (args[0] != null) {
            val message: String = args[0].toString()
            val pots = ArrayList<GameActivity.Pot>()
            try {
                // Parses the text from the first "[" through the last "]". On a JSON error, the
                // winners read so far are kept and the board is still shown.
                val list = JSONArray(message.substring(message.indexOf("["), message.lastIndexOf("]") + 1))
                for (i in 0 until list.length()) {
                    val obj = list.getJSONObject(i)
                    pots.add(GameActivity.Pot(CyreToHelper.getVal(obj, "name", ""), CyreToHelper.getVal(obj, "amount", "0"), CyreToHelper.getVal(obj, "photo_url", "")))
                }
            } catch (e: JSONException) {
            }
            // potList is set before the layout runnable is posted, so that runnable reads the new
            // list.
            activity.potList = pots
            activity.runOnUiThread(PotLayoutRunnable(this))
            activity.showPot()
            PotHideThread(this).start()
        }
    }
}
