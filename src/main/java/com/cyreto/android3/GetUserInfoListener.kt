/*
 * Loads the user's Firebase record into userMap and sets the activity's skip state from it. Skips
 * and stillIn are then turned off, and the late-join notice is shown once before callback runs. If
 * the read is cancelled, the activity is closed instead.
 */
package com.cyreto.android3

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.cyreto.android3.helpers.CyreToHelper
import java.util.HashMap

class GetUserInfoListener(private val activity: GameActivity, private val userMap: HashMap<String, String>, private val callback: () -> Unit) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {
        activity.finish()
    }

    override fun onDataChange(data: DataSnapshot) {
        for (snapshot in data.children.toList()) {
            // Each child key and value is stored as a string, so an existing entry under the same
            // key is overwritten.
            userMap[snapshot.key.toString()] = snapshot.value.toString()
        }
        with(activity) {
            if (userMap["activeSkips"] != null) {
                // The stored string must parse as an Int, otherwise toInt throws.
                activeSkips = userMap["activeSkips"].toString().toInt()
            } else {
                canUseSkip = false
                activeSkips = 0
            }
            canUseSkip = false
            stillIn = false
            // didShowJoinLate makes the notice appear only once. The first time, callback is
            // passed to popUpNoti. On every later call, callback is invoked directly.
            if (!didShowJoinLate) {
                didShowJoinLate = true
                CyreToHelper.popUpNoti("Oops!  You're a little late!  You can still earn tickets by answering questions!  And you are still eligible for the raffle!  Your streak has been disabled, as well as your reward tickets.", "You've Joined Late", activity, { callback() })
            } else {
                callback()
            }
        }
    }

}
