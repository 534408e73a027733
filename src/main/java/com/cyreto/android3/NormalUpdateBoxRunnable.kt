/*
 * Shows an optional update prompt: Update sends the user to the app's store page through the
 * activity, and No Thanks just closes the dialog.
 */
package com.cyreto.android3

import android.support.v7.app.AlertDialog

class NormalUpdateBoxRunnable(private val activity: HomeActivity) : Runnable {

    override fun run() {
        AlertDialog.Builder(activity).apply {
            setMessage("You are not required to update your app for this game - but we strongly recommend that you do!")
            setTitle("Update Available")
            setPositiveButton("Update") { _, _ ->
                activity.openAppOnAppStore()
            }
            setNegativeButton("No Thanks") { _, _ -> }
        }.show()
    }

}
