/*
 * Puts UsernameActivity's Continue button into a loading state: disabled and labelled
 * "Loading...", so it can't be pressed while a check runs.
 */
package com.cyreto.android3

import android.widget.Button

internal class UsernameLoadingRunnable(private val listener: UsernameClickListener) : Runnable {
    override fun run() {
        listener.activity.findViewById<Button>(R.id.continueBtn).isEnabled = false
        listener.activity.findViewById<Button>(R.id.continueBtn).text = "Loading..."
    }
}
