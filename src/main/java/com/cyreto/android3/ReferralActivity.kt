/*
 * Lets a signed-in user name another user by referral code or username and, when that resolves to
 * someone else, credits the referrer in the Firebase Realtime Database. A submit click first reads
 * the current user's own record to refuse a second referral. checkValid then looks the input up
 * and fills the shared fields referredBy, refuuid, rewardtickets, activeSkips, referSkips and
 * valid, and only inside its callback does the handler call isCheater, which sets cheater. Both
 * lookups use asynchronous single-value listeners, so these fields are meaningful only inside the
 * callbacks that follow them.
 */
package com.cyreto.android3

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyreto.android3.helpers.CyreToHelper

class ReferralActivity : AppCompatActivity() {
    private val mAuth = FirebaseAuth.getInstance()
    /**
     * Declared non-null without an initializer, so the init block must assign it at construction.
     */
    var mAnalytic: FirebaseAnalytics
    /**
     * The referrer's ticket count as loaded by checkValid, raised by 100 before being written
     * back; reset to 0 per check, so a referrer with no rewardTickets field ends up with 100.
     */
    var rewardtickets: Int = 0
    lateinit var db: DatabaseReference
    var uid: String = ""
    /**
     * UUID field of the referrer's record; the reward message is sent only when this is non-empty.
     */
    var refuuid: String = ""
    var activeSkips = 0
    var referSkips = 0
    /**
     * Database key of the matched referrer; while empty, the submit callback writes nothing.
     */
    var referredBy: String = ""
    /**
     * Set by isCheater; true blocks every reward and referBy write.
     */
    var cheater: Boolean = false
    /**
     * checkValid only ever sets this to false, so the submit handler sets it to true before each
     * check.
     */
    var valid: Boolean = true

    init {
        mAnalytic = FirebaseAnalytics.getInstance(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral)

        // Without a signed-in user the buttons are never wired. The activity starts MainActivity,
        // but onCreate still goes on to install the input filter.
        val currentUser = mAuth?.currentUser
        if (currentUser != null) {
            uid = currentUser.uid
            println(uid)
            btnHandler()
        } else {
            popToRoot(this)
        }

        // Keeps only letters and digits in the referral code field
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            val builder = StringBuilder(end - start)
            // Stays true only when every incoming character is a letter or digit; returning null
            // then tells the framework to accept the source unchanged.
            var keepOriginal = true
            for (i in start until end) {
                val c = source[i]
                if (Character.isLetter(c) || Character.isDigit(c))
                    builder.append(c)
                else
                    keepOriginal = false
            }
            // For example, typing or pasting "ab-1" returns "ab1" in its place, dropping the dash.
            if (keepOriginal)
                null
            else {
                if (source is Spanned) {
                    val sp = SpannableString(builder)
                    // The filtered text is never longer than the source, so copying spans from
                    // start over its length stays inside the source's range.
                    TextUtils.copySpansFrom(source, start, start + sp.length, null, sp, 0)
                    sp
                } else {
                    builder
                }
            }
        }
        val referCodeInput = findViewById<EditText>(R.id.referCode)
        referCodeInput.setFilters(arrayOf<InputFilter>(filter))
    }

    private fun popToRoot(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        // CLEAR_TOP clears the activities above MainActivity when it is already in the task,
        // instead of stacking another copy on top.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }

    private fun btnHandler() {
        // db is fetched again before each later query, so every child() path starts at the
        // database root.
        db = FirebaseDatabase.getInstance().reference

        findViewById<Button>(R.id.submitBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@ReferralActivity.runOnUiThread(java.lang.Runnable {
                    // Disabling the button blocks repeat submits while the lookups run; each path
                    // that stays on this screen re-enables it. Click listeners run on the UI
                    // thread, where runOnUiThread runs the block at once.
                    findViewById<Button>(R.id.submitBtn).isEnabled = false
                    findViewById<Button>(R.id.submitBtn).text = getString(R.string.loadingBtn)
                })

                val referCodeInput = findViewById<EditText>(R.id.referCode)
                var referCode: String

                // Trimming and lowercasing means equalTo below can only match referCode or
                // username values stored in lowercase.
                referCode = referCodeInput.text.toString().trim()
                referCode = referCode.toLowerCase()

                if (referCode.equals("")) {
                    this@ReferralActivity.runOnUiThread(java.lang.Runnable {
                        CyreToHelper.showNoti("Referral Code is required.", R.color.colorError, this@ReferralActivity)
                        findViewById<Button>(R.id.submitBtn).isEnabled = true
                        findViewById<Button>(R.id.submitBtn).text = getString(R.string.submitBtn)
                    })
                } else {
                    var userMap = HashMap<String, String>()

                    db = FirebaseDatabase.getInstance().reference
                    // The current user's own record is read first, to see whether a referrer was
                    // already stored.
                    db.child("users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(p0: DatabaseError) {
                            CyreToHelper.showNoti(getString(R.string.somethingWrongTryAgain), R.color.colorError, this@ReferralActivity)
                            this@ReferralActivity.runOnUiThread(java.lang.Runnable {
                                findViewById<Button>(R.id.submitBtn).isEnabled = true
                                findViewById<Button>(R.id.submitBtn).text = getString(R.string.submitBtn)
                            })
                        }

                        override fun onDataChange(p0: DataSnapshot) {
                            val userList = p0.children.toMutableList()
                            for (user in userList) {
                                userMap.put(user.key.toString(), user.value.toString())
                            }
                            // A referBy child holding an empty string does not count, so that user
                            // may still submit a code.
                            if (p0.hasChild("referBy") && !userMap.get("referBy")!!.equals("")) {
                                CyreToHelper.showNoti("You was already referred by someone.", R.color.colorError, this@ReferralActivity)
                                this@ReferralActivity.runOnUiThread(java.lang.Runnable {
                                    findViewById<Button>(R.id.submitBtn).isEnabled = true
                                    findViewById<Button>(R.id.submitBtn).text = getString(R.string.submitBtn)
                                })
                            } else {
                                valid = true
                                checkValid(referCode, {
                                    println("Update data")
                                    if(valid) {

                                        // Worked case: a referrer stored with rewardTickets 250,
                                        // activeSkips 2 and totalReferralSkips 3 is written back
                                        // as 350, 3 and 4.
                                        rewardtickets += 100
                                        activeSkips += 1
                                        referSkips += 1

                                        // Both ids form the database paths below; if either is
                                        // empty, nothing is written.
                                        if(!referredBy.equals("") && !uid.equals("")) {
                                            // The cheater mark is checked on the referrer, not on
                                            // the current user.
                                            isCheater(referredBy, {
                                                if(!cheater) {
                                                    mAnalytic.logEvent("ReferredByUser", CyreToHelper.bundleInfo())
                                                    // These are absolute values computed from
                                                    // checkValid's earlier read, not server-side
                                                    // increments.
                                                    db.child("users").child(referredBy).child("rewardTickets").setValue(rewardtickets)
                                                    db.child("users").child(referredBy).child("activeSkips").setValue(activeSkips)
                                                    db.child("users").child(referredBy).child("totalReferralSkips").setValue(referSkips)

                                                    if(!referredBy.equals("") && !refuuid.equals("")) {
                                                        CyreToHelper.sendMsgToUser(referredBy, refuuid, "You Referred Someone!", "You have been rewarded with 100 tickets and 1 skip!")
                                                    }

                                                    // The check on the user's own record reads this
                                                    // referBy value to refuse a second referral.
                                                    db.child("users").child(uid).child("referBy").setValue(referredBy)
                                                    // Milliseconds divided by 1000 give whole seconds,
                                                    // e.g. 1234567 ms becomes 1234.
                                                    val timestamp = System.currentTimeMillis() / 1000

                                                    // One child per referred uid under the referrer's
                                                    // key, so repeating the same pair overwrites instead
                                                    // of adding an entry.
                                                    db.child("referredUsers").child(referredBy).child(uid).child("date").setValue(timestamp)

                                                    var intent = Intent(this@ReferralActivity, HomeActivity::class.java)
                                                    startActivity(intent)
                                                }
                                                else {
                                                    // A marked referrer gets no rewards and the current
                                                    // user gets no referBy, yet the user still moves on
                                                    // to HomeActivity.
                                                    println("Cheater")
                                                    var intent = Intent(this@ReferralActivity, HomeActivity::class.java)
                                                    startActivity(intent)
                                                }
                                            })
                                        }
                                        else{
                                            // Reached when no referrer key was kept. The user is
                                            // sent to HomeActivity and the button is restored as
                                            // well.
                                            println("Missing id")
                                            var intent = Intent(this@ReferralActivity, HomeActivity::class.java)
                                            startActivity(intent)
                                            this@ReferralActivity.runOnUiThread(java.lang.Runnable {
                                                findViewById<Button>(R.id.submitBtn).isEnabled = true
                                                findViewById<Button>(R.id.submitBtn).text = getString(R.string.submitBtn)
                                            })
                                        }

                                    }
                                    else{
                                        // checkValid cleared valid and already showed its notice,
                                        // so only the button is restored here.
                                        println("Missing data")
                                        this@ReferralActivity.runOnUiThread(java.lang.Runnable {
                                            findViewById<Button>(R.id.submitBtn).isEnabled = true
                                            findViewById<Button>(R.id.submitBtn).text = getString(R.string.submitBtn)
                                        })
                                    }
                                })
                            }
                        }
                    })
                }
            }
        })

        findViewById<Button>(R.id.skipBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Skipping writes nothing to the database; only the analytics event is logged
                // before leaving.
                mAnalytic.logEvent("SkippedReferral", CyreToHelper.bundleInfo())
                var intent = Intent(this@ReferralActivity, HomeActivity::class.java)
                startActivity(intent)
            }
        })
    }

    /**
     * Reads the given user's record, sets cheater, then calls callback exactly once, on both
     * success and cancellation. The uid parameter shadows the uid field, so the path read here is
     * the referrer's.
     */
    internal fun isCheater(uid: String, callback: () -> Unit) {
        // Reset first, so a mark found by an earlier call cannot carry over.
        cheater = false

        this@ReferralActivity.db = FirebaseDatabase.getInstance().reference
        db.child("users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                // A failed read leaves cheater false, so the caller goes on to write the rewards.
                callback()
            }

            override fun onDataChange(p0: DataSnapshot) {
                val userList = p0.children.toMutableList()
                var userMap = HashMap<String, String>()
                for (user in userList) {
                    userMap.put(user.key.toString(), user.value.toString())
                }

                // Only a value whose string form is exactly "1" marks the user; any other value,
                // or a missing field, leaves cheater false.
                if(userMap.get("isCheater") != null) {
                    if(userMap.get("isCheater").toString() == "1") {
                        cheater = true
                    }
                    callback()
                }
                else{
                    callback()
                }

            }
        })
    }

    /**
     * Resolves referCode to a user by the referCode field, falling back to the username field. It
     * stores that user's key, UUID and counts in the fields and calls callback once, whichever
     * query ends the lookup and whether it succeeds or is cancelled.
     */
    internal fun checkValid(referCode: String, callback: () -> Unit) {
        // each attempt starts clean
        referredBy = ""
        refuuid = ""
        rewardtickets = 0
        activeSkips = 0
        referSkips = 0
        // Shared by every match and both queries. With several matches, each one overwrites the
        // fields in turn, and the last one processed wins.
        var userMap = HashMap<String, String>()
        this@ReferralActivity.db = FirebaseDatabase.getInstance().reference
        // An orderByChild and equalTo query returns a snapshot whose children are the matching
        // users, keyed by user id.
        db.child("users").orderByChild("referCode").equalTo(referCode).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                CyreToHelper.showNoti(getString(R.string.somethingWrongTryAgain), R.color.colorError, this@ReferralActivity)
                valid = false
                callback()
            }

            override fun onDataChange(p0: DataSnapshot) {
                if (p0.hasChildren()) {
                    val children = p0.children
                    children.forEach {
                        println("REFER BY UID")
                        println(p0.key)
                        // A code belonging to the current user is rejected with valid false, and
                        // referredBy stays empty on this branch.
                        if(it.key.toString() != uid) {
                            referredBy = it.key.toString()
                            val userList = it.children.toMutableList()
                            for (user in userList) {
                                userMap.put(user.key.toString(), user.value.toString())
                            }
                            println("=== USER INFO CODE===")
                            println(userMap)

                            if (userMap.get("UUID") != null) {
                                refuuid = userMap.get("UUID").toString()
                            }
                            if (userMap.get("rewardTickets") != null) {
                                // Parses the string form of the stored number; a stored 250 reads
                                // as "250" and gives 250. An absent field keeps the 0 set above.
                                rewardtickets = userMap.get("rewardTickets").toString().toInt()
                            }
                            if (userMap.get("activeSkips") != null) {
                                activeSkips = userMap.get("activeSkips").toString().toInt()
                            }
                            if (userMap.get("totalReferralSkips") != null) {
                                referSkips = userMap.get("totalReferralSkips").toString().toInt()
                            }
                        }
                        else{
                            valid = false
                            CyreToHelper.showNoti(getString(R.string.invalidCodeUsernameTxt), R.color.colorError, this@ReferralActivity)
                        }
                    }
                    // Called once after all matches are handled, so the fields are complete when
                    // the submit callback reads them.
                    callback()
                } else {
                    // No match on referral code, fall back to looking up by username
                    db.child("users").orderByChild("username").equalTo(referCode).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(p0: DatabaseError) {
                            CyreToHelper.showNoti(getString(R.string.invalidCodeUsernameTxt), R.color.colorError, this@ReferralActivity)
                            valid = false
                            callback()
                        }

                        override fun onDataChange(p0: DataSnapshot) {
                            if (p0.hasChildren()) {
                                println("REFER BY UID")
                                println(p0.key)
                                p0.children.forEach {
                                    // Assigned before the self check, so a username matching the
                                    // current user leaves referredBy equal to uid. valid is false
                                    // in that case, so the submit callback still writes nothing.
                                    referredBy = it.key.toString()
                                    if(referredBy != uid) {
                                        val userList = it.children.toMutableList()
                                        for (user in userList) {
                                            userMap.put(user.key.toString(), user.value.toString())

                                        }

                                        if (userMap.get("UUID") != null) {
                                            refuuid = userMap.get("UUID").toString()
                                        }
                                        if (userMap.get("rewardTickets") != null) {
                                            rewardtickets = userMap.get("rewardTickets").toString().toInt()
                                        }
                                        if (userMap.get("activeSkips") != null) {
                                            activeSkips = userMap.get("activeSkips").toString().toInt()
                                        }
                                        if (userMap.get("totalReferralSkips") != null) {
                                            referSkips = userMap.get("totalReferralSkips").toString().toInt()
                                        }
                                    }
                                    else{
                                        valid = false
                                        CyreToHelper.showNoti(getString(R.string.invalidCodeUsernameTxt), R.color.colorError, this@ReferralActivity)
                                    }
                                }
                            } else {
                                // Neither the referCode field nor the username field matched the
                                // input.
                                valid = false
                                CyreToHelper.showNoti(getString(R.string.invalidCodeUsernameTxt), R.color.colorError, this@ReferralActivity)
                            }

                            callback()
                        }
                    })
                }
            }
        })
    }
}
