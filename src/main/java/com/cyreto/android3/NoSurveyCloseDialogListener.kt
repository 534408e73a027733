package com.cyreto.android3

import android.content.DialogInterface

/**
 * Empty on purpose, since pressing an AlertDialog button already dismisses it.
 */
object NoSurveyCloseDialogListener: DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {}
}
