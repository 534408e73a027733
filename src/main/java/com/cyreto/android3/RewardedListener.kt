/*
 * Gives the user one extra reward ticket when the user snapshot arrives, writing the new count to
 * the database and the tickets label.
 */
package com.cyreto.android3

import android.widget.TextView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

internal class RewardedListener(
	private val activity: HomeActivity,
	private val u: HashMap<String, String>
) : ValueEventListener {
	override fun onCancelled(p0: DatabaseError) {

	}

	override fun onDataChange(snapshot: DataSnapshot) {
		for( child in snapshot.children ){
			u[child.key.toString()] = child.value.toString()
		}
		var numTckt = 0
		if( snapshot.hasChild("rewardTickets")){
			// A missing rewardTickets child counts as 0, so the first reward writes 1; an existing
			// 4 becomes 5.
			numTckt = u["rewardTickets"]!!.toInt()
		}
		activity.db.child("users").child( activity.uid ).child("rewardTickets").setValue( numTckt + 1 )
		activity.runOnUiThread {
			activity.findViewById<TextView>(R.id.topTicketsLbl).text = ( numTckt + 1 ).toString();
		}
	}

}
