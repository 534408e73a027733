package com.cyreto.android3

import android.support.v7.app.AlertDialog

class ForceUpdateBoxRunnable(private val activity: HomeActivity) : Runnable {

    override fun run() {
        // No negative button is set and the box can't be cancelled, so Update is the only choice offered.
        val builder = AlertDialog.Builder(activity)
        builder
                .setCancelable(false)
                .setMessage("Please update your app in order to continue!")
                .setTitle("Required Update!")
                .setPositiveButton("Update") { _, _ ->
                    activity.openAppOnAppStore()
                }
        builder.show()
    }

}
