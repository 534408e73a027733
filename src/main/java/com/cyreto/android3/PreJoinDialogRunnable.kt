/*
 * Runnable that builds and shows the held dialog when it is run.
 */
package com.cyreto.android3

import android.support.v7.app.AlertDialog

class PreJoinDialogRunnable(private val dialog: AlertDialog.Builder) : Runnable {
    override fun run() {
        dialog.show()
    }
}
