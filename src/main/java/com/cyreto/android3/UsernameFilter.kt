/*
 * The InputFilter on the username box. It looks only at the inserted range, so text already in
 * dest is never checked again.
 */
package com.cyreto.android3

import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils

// Keeps only letters and digits.
internal object UsernameFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        var keepOriginal = true
        val sb = StringBuilder(end - start)
        // The range excludes end. An empty insertion (start == end, as when deleting) leaves
        // keepOriginal true and returns null.
        for (i in start..end - 1) {
            val c = source[i]
            if (Character.isLetter(c) || Character.isDigit(c)) {
                sb.append(c)
            } else {
                keepOriginal = false
            }
        }
        // Null keeps the insertion as typed. For example, typing "ab_1" becomes "ab1", and letters
        // or digits of any script pass Character.isLetter or isDigit.
        if (keepOriginal)
            return null
        else {
            if (source is Spanned) {
                val sp = SpannableString(sb)
                TextUtils.copySpansFrom(source, start, start + sp.length, null, sp, 0)
                return sp
            } else {
                return sb
            }
        }
    }
}
