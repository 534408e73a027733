/*
 * Consumes the user's database record: it copies every child into the shared map u as strings,
 * derives canPlay, cheater logout and watched from it, then posts label and photo updates to the
 * UI thread. Afterwards it makes sure a device UUID exists in preferences and writes IP, UUID and
 * FCMToken under users/uid. The callback runs on both success and cancellation, with gotUserInfo
 * set to false when cancelled.
 */
package com.cyreto.android3

import android.content.Context
import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.mikepenz.iconics.view.IconicsButton
import com.cyreto.android3.helpers.CyreToHelper

import de.hdodenhof.circleimageview.CircleImageView

import java.util.UUID

/**
 * User info loader
 */

internal class UserInfoListener(
	private val activity: HomeActivity,
	private val callback: () -> Unit,
	private val u: HashMap<String, String>
): ValueEventListener {
	override fun onCancelled(p0: DatabaseError) {
		activity.gotUserInfo = false
		callback()
	}

	override fun onDataChange(snapshot: DataSnapshot) {
		for (child in snapshot.children) {
			u[child.key.toString()] = child.value.toString()
		}

		// A value of ".00", empty or absent becomes "0.00", so the earnings label shows $0.00.
		if (u["current_winnings"] == ".00" || u["current_winnings"] == "" || u["current_winnings"] == null) {
			u["current_winnings"] = "0.00"
		}

		// canPlay is true only when a username child exists and is not empty.
		activity.canPlay = if(snapshot.hasChild("username")) {
			u["username"] != ""
		}else {
			false
		}

		// This only reveals the info-required button; nothing here hides it again.
		if (!activity.canPlay) {
			activity.findViewById<IconicsButton>(R.id.infoRequiredBtn).visibility = View.VISIBLE
		}

		if (snapshot.hasChild("isCheater")) {
			if (u["isCheater"] == "1") {
				// logout runs without returning, so the rest of this method still executes.
				activity.logout()
			}
		}

		watched = if(snapshot.hasChild("isWatched")){
			u["isWatched"].toString()
		}else{
			"0"
		}

		activity.runOnUiThread {
			if (snapshot.hasChild("rewardTickets")) {
				activity.findViewById<TextView>(R.id.topTicketsLbl).text = u["rewardTickets"]
			}
			if (snapshot.hasChild("activeSkips")) {
				activity.findViewById<TextView>(R.id.skipLbl).text = u["activeSkips"]
			}

			val txt = "$" + u["current_winnings"]

			activity.findViewById<TextView>(R.id.earnedTxt).text = txt

			if( u["photo"] != "" && u["photo"] != "http://"){
				Glide.with(activity.applicationContext)
					.load(u["photo"])
					.apply(
						RequestOptions().placeholder(
							R.drawable.profile
						)
							.centerCrop()
					)
					.into(activity.findViewById<CircleImageView>(R.id.profileBtn))
			}
		}
		val prefs = activity.baseContext.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE)
		var uniqueID = prefs.getString("PREF_UNIQUE_ID", null)
		// The UUID is generated once and reused on later loads because it is stored under the same
		// key.
		if (uniqueID == null) {
			uniqueID = UUID.randomUUID().toString()
			val editor = prefs.edit()
			editor.putString("PREF_UNIQUE_ID", uniqueID)
			editor.apply()
		}
		val ipAddress = CyreToHelper.getIPAddress(true)
		activity.db.child("users").child(activity.uid).child("IP").setValue(ipAddress)
		activity.db.child("users").child(activity.uid).child("UUID").setValue(uniqueID)
		activity.db.child("users").child(activity.uid).child("FCMToken").setValue(FCMToken)
		callback()
	}
}
