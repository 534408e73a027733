/*
 * The screen where a signed-in user picks a username. onStart sends users without a Firebase
 * session back to MainActivity; otherwise it stores their uid and wires Continue to
 * UsernameClickListener. That listener calls checkUsername, which checks the length locally and
 * then queries the users node for the name. UsernameCheckCallback then reads uid, db and
 * fromHomepage from here to save the name and move on.
 */
package com.cyreto.android3

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyreto.android3.helpers.CyreToHelper

class UsernameActivity : AppCompatActivity() {


    /**
     * Stays empty until onStart finds a signed-in user. UsernameCheckCallback writes nothing while
     * it is empty.
     */
    var uid = ""
    lateinit var db: DatabaseReference
    /**
     * Taken from the launch intent's homepage_username_required extra, default 0.
     * UsernameCheckCallback opens ReferralActivity on 0 and HomeActivity otherwise.
     */
    var fromHomepage = 0
    var mAuth : FirebaseAuth? = FirebaseAuth.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_username)
        (findViewById<EditText>(R.id.usernameBox)).filters = arrayOf(UsernameFilter)
        fromHomepage = intent.getIntExtra("homepage_username_required", 0)
    }

    /**
     * Runs on each start. With no current user it returns to MainActivity; otherwise it records
     * the uid and attaches the Continue listener.
     */
    override fun onStart() {
        super.onStart()
        var currentUser = mAuth?.currentUser
        if (currentUser==null) {
            popToRoot(this)
        } else {
            uid = currentUser.uid
            System.out.println(uid)
            btnHandler()
        }
    }

    private fun popToRoot(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it, this
        // one included, are closed.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }

    private fun btnHandler() {
        (findViewById<Button>(R.id.continueBtn)).setOnClickListener (
                UsernameClickListener(this))
    }

    /**
     * Calls callback exactly once per call. The call is synchronous for an empty name or a bad
     * length; otherwise it happens when the single-value query returns or is cancelled. Lengths
     * count characters of the lowercased name: "abcd" (4) fails, and "abcde" (5) goes on to the
     * query.
     */
    internal fun checkUsername(u: String, callback: (Boolean) -> Unit) {
        var valid = true
        if (u.length == 0) {
            valid = false
            CyreToHelper.showNoti("Please choose a username", R.color.colorError, this)
            callback.invoke(valid)
        } else if (u.length<5 || u.length>15) {
            valid = false
            CyreToHelper.showNoti("Username minimum length is 5 and maximum length is 15.", R.color.colorError, this)
            callback.invoke(valid)
        } else {
            val database = FirebaseDatabase.getInstance()
            // db is set here before the query reads it, and UsernameCheckCallback sets it again
            // before writing, so the lateinit property is never read unset.
            db = database.reference
            // The username is taken if any user already has it
            db.child("users").orderByChild("username").equalTo(u.toLowerCase()).addListenerForSingleValueEvent(object : ValueEventListener {
                // A cancelled or denied query counts as a failed check, so the caller gets false
                // and re-enables Continue.
                override fun onCancelled(p0: DatabaseError) {
                    valid = false
                    CyreToHelper.showNoti("Please try again.", R.color.colorError, this@UsernameActivity)
                    callback.invoke(valid)
                }

                override fun onDataChange(p0: DataSnapshot) {
                    // Zero matching children leaves valid true, so the else branch reports true.
                    if (p0.childrenCount > 0) {
                        valid = false
                        CyreToHelper.showNoti("This username is already in use.", R.color.colorError, this@UsernameActivity)
                        callback.invoke(valid)
                    } else {
                        callback.invoke(valid)
                    }
                }
            })
        }
    }

    /**
     * Overriding without calling super turns the back button into a no-op on this screen.
     */
    override fun onBackPressed() {
        println("LOCK BACK PRESSED")
    }
}
