/*
 * Dialog button handler that finishes the single-play activity, whatever the dialog or button.
 */
package com.cyreto.android3

import android.content.DialogInterface

//Close the activity
class FinishOnClickListener(private val activity: SinglePlayActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.finish()
    }
}
