/*
 * Shows Loading... on the join button; JoinClickListener posts it to the UI thread when joining.
 */
package com.cyreto.android3

import android.widget.Button

class JoinLoadingRunnable(private val handler: JoinClickListener): Runnable {
    override fun run() {
        val fab: Button = handler.activity.findViewById(R.id.joinBtn) as Button
        fab.text = "Loading..."
    }
}
