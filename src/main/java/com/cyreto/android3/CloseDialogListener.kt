/*
 * Does nothing on click, so the button only closes the dialog.
 */
package com.cyreto.android3

import android.content.DialogInterface

object CloseDialogListener: DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {}
}
