/*
 * Receives checkUsername's verdict for the name typed into UsernameActivity. On a pass, and only
 * with a known uid, it writes the name under users/<uid>/username. It then opens ReferralActivity
 * or HomeActivity depending on fromHomepage. On a fail it restores the Continue button that
 * UsernameLoadingRunnable disabled.
 */
package com.cyreto.android3

import android.content.Intent
import android.widget.Button
import com.google.firebase.database.FirebaseDatabase
import com.cyreto.android3.helpers.CyreToHelper

internal class UsernameCheckCallback(private val listener: UsernameClickListener, private val username: String) : (Boolean) -> Unit {
    override fun invoke(pass: Boolean) {
        if (pass) {
            // With an empty uid, a passing name is neither written nor followed by navigation, and
            // the button keeps its loading state.
            if (listener.activity.uid != ""){
                listener.activity.db = FirebaseDatabase.getInstance().reference
                // The stored value is lowercased and passed through
                // CyreToHelper.removeCharsFirebase. The write is not awaited: navigation starts
                // right after it is queued.
                listener.activity.db.child("users").child(listener.activity.uid).child("username").setValue(CyreToHelper.removeCharsFirebase(username.toLowerCase()))
                if (listener.activity.fromHomepage == 0) {
                    var intent = Intent(listener.activity, ReferralActivity::class.java)
                    listener.activity.startActivity(intent)
                } else {
                    var intent = Intent(listener.activity, HomeActivity::class.java)
                    listener.activity.startActivity(intent)
                }
            }
        } else {
            // Posted with runOnUiThread, so the button is changed on the UI thread whichever
            // thread invokes this callback.
            listener.activity.runOnUiThread {
                listener.activity.findViewById<Button>(R.id.continueBtn).isEnabled = true
                listener.activity.findViewById<Button>(R.id.continueBtn).text = "Continue"
            }
        }
    }
}
