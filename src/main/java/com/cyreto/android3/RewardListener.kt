/*
 * Handles a read of the user's record. It adds this quiz's reward to both the rewardTickets and
 * spTix counters, writes both back under users/uid, and logs an EndedSPQuiz event. If the read is
 * cancelled, the activity finishes after 500 ms.
 */
package com.cyreto.android3

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.cyreto.android3.helpers.CyreToHelper
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

/*
Now that every question is answered, the number of tickets earned in this quiz is updated both in
the current instance of activity and in the Firebase database 
 */
class RewardListener(private val activity: SinglePlayActivity) : ValueEventListener {
    override fun onCancelled(error: DatabaseError) {
        // A java.util.Timer runs this task on its own background thread, not the main thread.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                activity.finish()
            }
        }, 500)
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {

        val dataMap = HashMap<String, String?>()

        // Each child is stored in its string form, so a stored number 12 becomes "12".
        for (child in dataSnapshot.children) {
            dataMap["${child.key}"] = "${child.value}"
        }

        var finalAmount = 0

        // A missing field counts as 0. A value that is not an integer string makes toInt throw.
        if (dataSnapshot.hasChild("rewardTickets")) {
            finalAmount = "${dataMap["rewardTickets"]}".toInt()
        }

        // Perfect scores double the reward: with 12 stored, 6 correct gives 18, and 10 correct
        // gives 32.
        finalAmount += if (activity.tickets == 10) activity.tickets * 2 else activity.tickets
        if (dataSnapshot.hasChild("spTix")) {
            activity.spTix = "${dataMap["spTix"]}".toInt()
        }

        // When spTix is absent, the activity's current value is kept and the same reward is added
        // to it.
        activity.spTix += if (activity.tickets == 10) activity.tickets * 2 else activity.tickets

        // These are two separate writes, so one can succeed without the other.
        activity.db.child("users").child(activity.uid).child("rewardTickets").setValue(finalAmount)
        activity.db.child("users").child(activity.uid).child("spTix").setValue(activity.spTix)
        activity.mAnalytic.logEvent("EndedSPQuiz", CyreToHelper.bundleInfo())

    }
}
