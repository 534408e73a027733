/*
 * Handles the raffle winner socket event. It hides the raffle list and reads the winner's name,
 * photo, location and winnings from the embedded JSON. On the UI thread it shows the name with its
 * location and the amount, and loads the photo with Glide into the round image view.
 */
package com.cyreto.android3

import android.widget.TextView

import com.bumptech.glide.Glide

import com.github.nkzawa.emitter.Emitter
import com.cyreto.android3.helpers.CyreToHelper

import de.hdodenhof.circleimageview.CircleImageView

import org.json.JSONObject

class RaffleWinnerListener(private val activity: GameActivity): Emitter.Listener {

    override fun call(vararg args: Any?) {
        activity.hideRaffleList()
        if (args[0] != null) {
            val message: String = args[0].toString()
            // Only the text from the first "{" to the last "}" is parsed.
            val first = message.indexOf("{")
            val last = message.lastIndexOf("}") + 1
            val jsonObject = JSONObject(message.substring(first,last))

            //Get values
            val name = CyreToHelper.getVal(jsonObject,"name","")
            var photo = CyreToHelper.getVal(jsonObject,"photo_url","")
            val location = CyreToHelper.getVal(jsonObject,"location","")
            val amount = CyreToHelper.getVal(jsonObject,"raffle_winnings","")

            var winnerString = name
            // A name "Sam" with location "Leeds" gives "Sam from Leeds", and an empty location
            // leaves just the name.
            if (location != "") { winnerString += " from $location" }

            activity.runOnUiThread {
                activity.findViewById<TextView>(R.id.raffleWinnerName).text = winnerString
                activity.findViewById<TextView>(R.id.raffleWinnerAmount).text = amount
                // The photo loads only when the URL is more than empty or a bare scheme. Otherwise
                // the image view is left as it was.
                if (photo != "" && photo != "http://" && photo != "https://") {
                    Glide.with(activity.baseContext).load(photo).into(activity.findViewById<CircleImageView>(R.id.raffleWinnerPhoto))
                }
            }

        }
    }
}
