/*
 * Returns Continue to its enabled state and its "Continue" label, undoing UsernameLoadingRunnable
 * when the typed username is empty.
 */
package com.cyreto.android3

import android.widget.Button

internal class UsernameResetRunnable(private val listener: UsernameClickListener) : Runnable {
    override fun run() {
        listener.activity.findViewById<Button>(R.id.continueBtn).isEnabled = true
        listener.activity.findViewById<Button>(R.id.continueBtn).text = "Continue"
    }
}
