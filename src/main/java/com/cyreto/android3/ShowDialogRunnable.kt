/*
 * Holds a dialog builder and calls show() only when the runnable is run.
 */
package com.cyreto.android3

import android.support.v7.app.AlertDialog

class ShowDialogRunnable(private val builder: AlertDialog.Builder) : Runnable {
    override fun run() {
        builder.show()
    }
}
