/*
 * Handles the socket acknowledgement that carries game info: it cuts the JSON object out of the
 * first argument, reads each field through CyreToHelper.getVal with a fallback string, and stores
 * the results on the activity, on unqualified shared variables and in SharedPreferences. Display
 * work is then posted to the UI thread, which sets the texts, loads the sponsor logo and toggles
 * button visibility from the flags. The countdown starts last via activity.startTimer, after the
 * UI block has been queued but not necessarily run.
 */
package com.cyreto.android3

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.nkzawa.socketio.client.Ack
import com.google.firebase.database.FirebaseDatabase
import com.mikepenz.iconics.view.IconicsButton
import com.cyreto.android3.helpers.CyreToHelper

import de.hdodenhof.circleimageview.CircleImageView

import org.json.JSONObject

internal class GameInfoAck(private val activity: HomeActivity) : Ack {
	override fun call(vararg os: Any?){
		println("Game Info Data")
		val s = os[0].toString()
		println(s)
		var gameInfo = JSONObject()
		try {
			// Keep only the JSON object part of the acknowledgement payload
			val firstIndex = s.indexOf("{")
			// Example: for [{"a":1}] firstIndex is 1 and endIndex is 7 + 1 = 8, giving {"a":1};
			// with no braces substring(-1, 0) throws, the catch leaves gameInfo empty and the
			// reads below run against an empty object.
			val endIndex = s.lastIndexOf("}") + 1
			gameInfo = JSONObject(s.substring(firstIndex, endIndex))
		} catch (e: Exception) {
		}
		val nextGameTime = CyreToHelper.getVal(gameInfo, "show_time", "8:15 PM CT")
		val prize = CyreToHelper.getVal(gameInfo, "prize", "\$2000")
		val timeToStart = CyreToHelper.getVal(gameInfo, "time_to_start", "100000").toInt()
		val sponsorLogo = CyreToHelper.getVal(gameInfo, "sponsor_logo", "")
		val sponsorSlogan = CyreToHelper.getVal(gameInfo, "sponsor_slogan", "")
		activity.sponsorUrl = CyreToHelper.getVal(gameInfo, "sponsor_page", "https://www.sponsor.example")
		activity.gameState = CyreToHelper.getVal(gameInfo, "game_state", "closed")
		isTicketLimit = CyreToHelper.getVal(gameInfo, "is_ticket_limit", "0").toInt()
		tickLimit = CyreToHelper.getVal(gameInfo, "ticket_limit", "100").toInt()
		yourEarning = CyreToHelper.getVal(gameInfo, "past_earnings", "0.00").toDouble()
		skipGame = CyreToHelper.getVal(gameInfo, "is_skip", "0").toInt()
		activity.isStore = CyreToHelper.getVal(gameInfo, "is_store", "0").toInt()
		subAvailable = CyreToHelper.getVal(gameInfo, "is_sub_enabled_and", "0").toInt()
		subAvailable = 0
		val tckt = CyreToHelper.getVal(gameInfo, "is_tckt", "0")
		ticketGame = tckt == "1"
		val streak = CyreToHelper.getVal(gameInfo, "streak", "1")
		// A literal "null" string is mapped to 1 instead of being parsed.
		streakTickets = if (streak != "null") streak.toInt() else 1
		activity.getDataReady = true
		// The streak is persisted with apply, which writes asynchronously, so it outlives this
		// activity in the gameData preferences.
		val sh = activity.applicationContext.getSharedPreferences(
			"com.cyreto.android.gameData", Context.MODE_PRIVATE)
		val editor = sh.edit()
		editor.putInt("streak", streakTickets)
		editor.apply()
		activity.appVersion = CyreToHelper.getVal(gameInfo, "android_version", "1")
		activity.appForce = CyreToHelper.getVal(gameInfo, "android_force_update", "1").toInt()

		val isSngl = CyreToHelper.getVal(gameInfo, "is_sngl", "0").toInt()
		activity.isSrvyEnabled = CyreToHelper.getVal(gameInfo, "is_srvy_enabled", "0").toInt()
		activity.isSnglEnabled = CyreToHelper.getVal(gameInfo, "is_sngl_enabled", "0").toInt()
		// When the payload has neither flag, isSnglEnabled is forced to 1 while isSrvyEnabled
		// keeps the value read above.
		if (!gameInfo.has("is_srvy_enabled") && !gameInfo.has("is_sngl_enabled")) {
			activity.isSnglEnabled = 1
		}

		val quizId = CyreToHelper.getVal(gameInfo, "quiz_id", "")
		// The user is registered under homePageUsers/quizId/uid only for a non-empty quiz id, and
		// this also replaces activity.db with the database root reference.
		if (quizId != "") {
			activity.db = FirebaseDatabase.getInstance().reference
			activity.db.child("homePageUsers").child(quizId).child(activity.uid).child("uid").setValue(activity.uid)
		}
		val isCalendar = CyreToHelper.getVal(gameInfo, "is_calendar", "0").toInt()
		val isTimer = CyreToHelper.getVal(gameInfo, "is_timer", "0").toInt()
		val adj = CyreToHelper.changeHour(nextGameTime)
		// View changes must run on the main thread, so all of them are bundled into one posted
		// Runnable.
		activity.runOnUiThread(Runnable {
			activity.findViewById<CircleText>(R.id.sloganText).showText(sponsorSlogan)
			val txt = "NEXT GAME \n" + adj
			// "$$prize" is a dollar sign followed by the prize, so 2000 shows as $2000, while a
			// ticket game shows 2000 tickets.
			var prizeTxt = "$$prize"
			if (tckt == "1") {
				prizeTxt = "$prize tickets"
			}
			activity.findViewById<TextView>(R.id.nextGameTxt).text=txt
			activity.findViewById<TextView>(R.id.prizeTxt).text = prizeTxt
			// A logo URL that is empty or only a scheme prefix leaves the existing sponsor image
			// untouched.
			if (sponsorLogo != "" && sponsorLogo != "http://" && sponsorLogo != "https://") {
				Glide.with(activity.applicationContext)
					.load(sponsorLogo)
					.apply(
					RequestOptions().placeholder(R.drawable.logo200)
						.centerCrop())
					.into(activity.findViewById<CircleImageView>(R.id.sponsorBtn))
			}
			activity.findViewById<TextView>(R.id.topStreakLbl).text = streakTickets.toString()
			if (isSngl == 1) {
				activity.findViewById<Button>(R.id.earningBtn).visibility = View.VISIBLE
			} else {

				activity.findViewById<Button>(R.id.earningBtn).visibility = View.INVISIBLE
			}
			if (activity.isStore == 1) {

				activity.findViewById<IconicsButton>(R.id.storeBtn).visibility = View.VISIBLE
			} else {

				activity.findViewById<IconicsButton>(R.id.storeBtn).visibility = View.INVISIBLE
			}

			// One flag toggles the prize text, next game text and join button together; INVISIBLE
			// keeps their layout space.
			if (isTimer == 1) {
				activity.findViewById<TextView>(R.id.prizeTxt).setVisibility(View.VISIBLE);
				activity.findViewById<TextView>(R.id.nextGameTxt).setVisibility(View.VISIBLE);
				activity.findViewById<Button>(R.id.joinBtn).setVisibility(View.VISIBLE);
			} else {
				activity.findViewById<TextView>(R.id.prizeTxt).setVisibility(View.INVISIBLE);
				activity.findViewById<TextView>(R.id.nextGameTxt).setVisibility(View.INVISIBLE);
				activity.findViewById<Button>(R.id.joinBtn).setVisibility(View.INVISIBLE);
			}

			if (isCalendar == 1) {

				activity.findViewById<IconicsButton>(R.id.calendarBtn).visibility = View.VISIBLE
			} else {

				activity.findViewById<IconicsButton>(R.id.calendarBtn).visibility = View.INVISIBLE;
			}
		})
		// Called on the acknowledgement's own thread right after queuing the UI block.
		activity.startTimer(timeToStart)
	}
}
