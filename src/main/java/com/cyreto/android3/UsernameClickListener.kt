/*
 * Handles Continue on UsernameActivity. It puts the button into its loading state and reads the
 * lowercased username. An empty name resets the button at once; any other name goes to
 * checkUsername with a UsernameCheckCallback, which finishes the flow.
 */
package com.cyreto.android3

import android.view.View
import android.widget.EditText
import com.cyreto.android3.helpers.CyreToHelper

internal class UsernameClickListener(val activity: UsernameActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.runOnUiThread(UsernameLoadingRunnable(this))
        val u = (activity.findViewById<EditText>(R.id.usernameBox)).text.toString().toLowerCase()
        // The empty case resets here because no check runs that could invoke the callback.
        if (u == "") {
            CyreToHelper.showNoti("Please choose a username", R.color.colorError, activity)
            activity.runOnUiThread(UsernameResetRunnable(this))
        } else {
            activity.checkUsername(u, UsernameCheckCallback(this, u))
        }
    }
}
