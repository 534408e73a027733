/*
 * Asks the player to confirm quitting. Quit calls closeGame and then finishes the activity. Cancel
 * has an empty handler, so it only dismisses the dialog and the game goes on.
 */
package com.cyreto.android3

import android.support.v7.app.AlertDialog
import android.view.View

/*
Prompt user for confirmation before ending the game
 */
class QuitClickListener(private val activity: SinglePlayActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("You will lose all the tickets that you earned if you quit during the game.")
                .setPositiveButton("Quit") { _, _ ->
                    activity.closeGame()
                    activity.finish()
                }
                .setNegativeButton("Cancel") { _, _ ->
                }
        builder.show()
    }
}
