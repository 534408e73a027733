/*
 * Handles the home screen's socket connect event. It asks the activity for game info and
 * subscription status, then replaces the homepage_update handler. Each update payload is cut down
 * to its JSON object and read field by field with fallback strings. The values go into activity
 * properties and into unqualified values such as isTicketLimit and subAvailable. View changes are
 * posted to the UI thread, after which the version check runs and the timer is given the start
 * delay. The single-play listener below requests the game and finishes its activity when go_home
 * arrives.
 */
package com.cyreto.android3

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.nkzawa.emitter.Emitter
import com.mikepenz.iconics.view.IconicsButton
import com.cyreto.android3.helpers.CyreToHelper.Companion.changeHour
import com.cyreto.android3.helpers.CyreToHelper.Companion.getVal
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONObject

internal class SocketConnectedListener constructor(private val activity: HomeActivity) : Emitter.Listener {

    override fun call(vararg args: Any) {
        println("Socket connected")

        // These run on every connect, before the homepage_update handler is swapped in.
        activity.getGameInfo()
        activity.checkSub()

        // Removing the old handler first keeps repeated connects from stacking duplicate
        // homepage_update handlers, which would apply each update several times.
        activity.socket.off("homepage_update")
        activity.socket.on("homepage_update", Emitter.Listener {
            println("HOMEPAGE UPDATE")
            // keep only the JSON object part of the payload
            val data = JSONObject(it[0].toString().run { substring(indexOf("{"), lastIndexOf("}") + 1) })

            val nextGameTime = data.getVal("show_time", "8:15 PM CT")
            val prize = data.getVal("prize", "$2000")
            // Kept local and passed to startTimer at the end of this handler.
            val timeToStart = data.getVal("time_to_start", "100000").toInt()
            val sponsorLogo = data.getVal("sponsor_logo", "")
            val sponsorSlogan = data.getVal("sponsor_slogan", "")
            activity.sponsorUrl = data.getVal("sponsor_page", "https://www.sponsor.example")
            activity.gameState = data.getVal("game_state", "closed")
            // These targets have no activity qualifier, unlike the activity.* fields around them.
            isTicketLimit = data.getVal("is_ticket_limit", "0").toInt()
            tickLimit = data.getVal("ticket_limit", "100").toInt()
            yourEarning = data.getVal("past_earnings", "0.00").toDouble()
            skipGame = data.getVal("is_skip", "0").toInt()
            activity.isStore = data.getVal("is_store", "0").toInt()
            subAvailable = data.getVal("is_sub_enabled_and", "0").toInt()
            // subscriptions stay disabled regardless of the server flag
            subAvailable = 0

            // Only the exact string "1" marks a ticket game, and that switches the prize label
            // from dollars to tickets.
            val isTicketGame = data.getVal("is_tckt", "0") == "1"
            ticketGame = isTicketGame
            activity.appVersion = data.getVal("android_version", "1")
            activity.appForce = data.getVal("android_force_update", "1").toInt()
            val isSingleEnabled = data.getVal("is_sngl", "0").toInt()
            activity.isSrvyEnabled = data.getVal("is_srvy_enabled", "0").toInt()
            // If the payload has neither is_srvy_enabled nor is_sngl_enabled, the value defaults
            // to 1. Otherwise is_sngl_enabled is read with a fallback of 0, so a payload with only
            // is_srvy_enabled gives 0.
            activity.isSnglEnabled = if (!data.has("is_srvy_enabled") && !data.has("is_sngl_enabled")) 1 else data.getVal("is_sngl_enabled", "0").toInt()

            val isCalendarEnabled = data.getVal("is_calendar", "0").toInt()
            val isTimerEnabled = data.getVal("is_timer", "0").toInt()
            // The reformatted show time goes on a second line below NEXT GAME.
            val nextGameText = "NEXT GAME \n${nextGameTime.changeHour()}"
            with(activity) {
                // Views may only be touched from the main thread, and this handler can be called
                // from another thread, so all lookups and updates happen inside runOnUiThread.
                runOnUiThread {
                    val sloganText = findViewById(R.id.sloganText) as CircleText
                    val prizeTxt = findViewById(R.id.prizeTxt) as TextView
                    val nextGameTxt = findViewById(R.id.nextGameTxt) as TextView
                    val sponsorBtn = findViewById(R.id.sponsorBtn) as CircleImageView
                    val earningBtn = findViewById(R.id.earningBtn) as Button
                    val storeBtn = findViewById(R.id.storeBtn) as IconicsButton
                    val joinBtn = findViewById(R.id.joinBtn) as Button
                    val calendarBtn = findViewById(R.id.calendarBtn) as IconicsButton

                    sloganText.showText(sponsorSlogan)
                    // For example, a prize of "500" shows as "$500" in a cash game and "500
                    // tickets" in a ticket game.
                    prizeTxt.text = if (!isTicketGame) "$$prize" else "$prize tickets"
                    nextGameTxt.text = nextGameText

                    // Empty values and bare scheme prefixes are skipped, so in those cases the
                    // button keeps whatever image it already had; logo200 shows while Glide loads.
                    if (sponsorLogo != "" && sponsorLogo != "http://" && sponsorLogo != "https://") {
                        Glide
                                .with(applicationContext)
                                .load(sponsorLogo)
                                .apply(RequestOptions()
                                        .placeholder(R.drawable.logo200)
                                        .centerCrop())
                                .into(sponsorBtn)
                    }
                    // INVISIBLE rather than GONE keeps each hidden control's space in the layout,
                    // so nearby views do not shift.
                    if (isSingleEnabled == 1) {
                        earningBtn.visibility = View.VISIBLE
                    } else {
                        earningBtn.visibility = View.INVISIBLE
                    }
                    if (activity.isStore == 1) {
                        storeBtn.visibility = View.VISIBLE
                    } else {
                        storeBtn.visibility = View.INVISIBLE
                    }
                    // One flag controls three views together: the prize, the next-game label and
                    // the join button.
                    if (isTimerEnabled == 1) {
                        prizeTxt.visibility = View.VISIBLE
                        nextGameTxt.visibility = View.VISIBLE
                        joinBtn.visibility = View.VISIBLE
                    } else {
                        prizeTxt.visibility = View.INVISIBLE
                        nextGameTxt.visibility = View.INVISIBLE
                        joinBtn.visibility = View.INVISIBLE
                    }
                    if (isCalendarEnabled == 1) {
                        calendarBtn.visibility = View.VISIBLE
                    } else {
                        calendarBtn.visibility = View.INVISIBLE
                    }
                }
                // This is called right after the view work is handed to runOnUiThread, so it may
                // run before those view changes are applied.
                activity.checkVer(showForce = false) {}
            }
            // Gets time_to_start on every update, or 100000 when the payload lacks it.
            activity.startTimer(timeToStart)
        })
    }

}

/*
As soon as the socket has connected, request the game and attach a listener that closes this activity on go_home
 */
class SinglePlaySocketConnectedListener(private val activity: SinglePlayActivity) : Emitter.Listener {
    override fun call(vararg args: Any) {
        println("=== SOCKET CONNECTED ===")
        // The game is requested before the go_home handler is attached.
        activity.getGame()
        // Each connect event replaces the go_home handler, which finishes the activity.
        activity.socket.off("go_home")
        activity.socket.on("go_home", Emitter.Listener {
            activity.finish()
        })
    }
}
