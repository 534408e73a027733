/*
 * Applies a subscription level on the UI thread. For bronze, silver or gold it sets the globals,
 * stages isSub as 1 and tints the top status bar to match. Any other value leaves things as
 * CheckSubAck reset them.
 */
package com.cyreto.android3

import android.content.SharedPreferences
import android.widget.LinearLayout

class SubLevelRunnable(private val handler: CheckSubAck,
                       private val su: String,
                       private val editor: SharedPreferences.Editor)
                           : Runnable {
    override fun run() {
        // Matching is exact and case-sensitive, so a value like Gold matches no branch.
        when (su) {
            "bronze" -> {
                subLevel = "bronze"
                // starterSkips is zeroed for every listed level, the same as the reset in
                // CheckSubAck.
                starterSkips = 0
                editor.putString("isSub", "1")

                handler.activity.findViewById<LinearLayout>(R.id.topStatus)
                    .setBackgroundResource(R.drawable.rounded_top_status_bar_bronze)

            }
            "silver" -> {
                subLevel = "silver"
                starterSkips = 0
                editor.putString("isSub", "1")

                handler.activity.findViewById<LinearLayout>(R.id.topStatus)
                    .setBackgroundResource(R.drawable.rounded_top_status_bar_silver)
            }
            "gold" -> {
                subLevel = "gold"
                starterSkips = 0
                editor.putString("isSub", "1")

                handler.activity.findViewById<LinearLayout>(R.id.topStatus)
                    .setBackgroundResource(R.drawable.rounded_top_status_bar_gold)

            }
        }
        // The caller may already have applied the editor before this runs
        editor.apply()
    }
}
