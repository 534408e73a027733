/*
 * Lets a signed-in user move their stored winnings into a per-day payout record tied to a PayPal
 * email. Each time the screen starts it checks sign-in and reads the user node from Firebase
 * Realtime Database once to show the balance and any saved email. The pay button runs cashOut,
 * which reads the user node again, works out the yearly total and W9 state, and either stops with
 * a message or calls letCashOut. letCashOut reads the day's payouts node, refuses a second payout
 * that day, then zeroes the balance and writes the payout entry. The fields uid, yearlyWinning and
 * w9 carry state between these callbacks, so cashOut's callback must run before letCashOut.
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
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyreto.android3.helpers.CyreToHelper
import kotlinx.android.synthetic.main.activity_claim_prize.*
import java.util.Calendar

class ClaimPrizeActivity : AppCompatActivity() {

    /**
     * Reassigned to the database root before each read, so it is set by the time any listener
     * callback uses it.
     */
    lateinit var db: DatabaseReference
    /**
     * Balance plus any earlier yearly_winnings, set in cashOut's callback and written back by
     * letCashOut.
     */
    var yearlyWinning: Double = 0.00
    /**
     * Stays empty until getUserInfo finds a signed-in user; cashOut refuses to go on while it is
     * empty.
     */
    var uid = ""
    var mAuth: FirebaseAuth? = FirebaseAuth.getInstance()
    /**
     * Last W9 status read from the user node; it keeps the previous value when the node has no W9
     * key and is written back unchanged on a successful payout.
     */
    var w9 = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_claim_prize)

        btnHandler()
    }

    /**
     * Runs the sign-in check and reinstalls the email filter every time the screen becomes
     * visible, not only on first creation.
     */
    override fun onStart() {
        super.onStart()

        authHandler()

        // Keeps only letters, digits and @ . - _
        val filter = object : InputFilter {
            override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
                val list = arrayOf("@", ".", "-", "_")
                val builder = StringBuilder(end - start)
                var keepOriginal = true
                for (i in start until end) {
                    val c = source[i]
                    if (Character.isLetter(c) || Character.isDigit(c) || list.contains(source[i].toString())) {
                        builder.append(c)
                    } else
                        keepOriginal = false
                }
                if (keepOriginal) {
                    return null
                } else {
                    if (source is Spanned) {
                        val sp = SpannableString(builder)
                        // Carries styling spans from the typed text onto the filtered copy so
                        // pasted styled text keeps its spans.
                        TextUtils.copySpansFrom(source, start, start + builder.length, null, sp, 0)
                        return sp
                    } else {
                        return builder
                    }
                }
            }
        }

        paypalInput.filters = arrayOf(filter)
    }

    private fun btnHandler() {
        backBtn.setOnClickListener {
            finish()
        }

        getPaidBtn.setOnClickListener {
            cashOut()
        }
    }

    private fun authHandler() {
        if (mAuth?.currentUser == null) {
            popToRoot(this)
        } else {
            getUserInfo()
        }
    }

    /**
     * CLEAR_TOP brings an existing MainActivity forward and drops the activities above it in the
     * back stack.
     */
    private fun popToRoot(context: Context) {
        val i = Intent(context, MainActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        context.startActivity(i)
    }

    /**
     * Fills the balance label and email box from one read of users/<uid>; it also sets uid, which
     * cashOut needs.
     */
    private fun getUserInfo() {
        val usr = mAuth?.currentUser

        if (usr == null) {
            popToRoot(this)
        } else {
            uid = usr.uid
            val u = HashMap<String, String>()

            db = FirebaseDatabase.getInstance().reference
            db.child("users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Loop through data and build user object
                    for (data in dataSnapshot.children.toMutableList()) {
                        // Every child value is turned into a string, so numbers stored in the
                        // database arrive here as text.
                        u.put(data.key.toString(), data.value.toString())
                    }

                    // Make sure the current_winnings key exists before trying to set value
                    if (dataSnapshot.hasChild("current_winnings")) {
                        // A stored ".00" or empty string is shown as "0.00", so the label reads
                        // "$0.00" rather than "$.00" or "$".
                        if (u["current_winnings"] == ".00" || u["current_winnings"] == "") {
                            u["current_winnings"] = "0.00"
                        }
                    } else {
                        u["current_winnings"] = "0.00"
                    }

                    // Make sure the paypal_email key exists before to set value
                    if (!dataSnapshot.hasChild("paypal_email")) {
                        u.put("paypal_email", "")
                    }

                    if (u["paypal_email"] != "") {
                        // An email already saved on the account can no longer be edited on this
                        // screen.
                        paypalInput.isEnabled = false
                    }

                    runOnUiThread {
                        val bal = "$" + u["current_winnings"]
                        println(bal)

                        // Set the users Winning Balance to Hold & PayPal Email
                        val winningBal = "$" + u["current_winnings"]
                        earningLbl.text = winningBal
                        paypalInput.setText(u["paypal_email"])
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    CyreToHelper.showNoti("Error. Please try again later.", R.color.colorError, this@ClaimPrizeActivity)
                }
            })
        }
    }

    /**
     * The button is disabled first, and every path below that ends without a payout restores its
     * text and enables it again.
     */
    private fun cashOut() {
        runOnUiThread {
            getPaidBtn.text = getString(R.string.loadingBtn)
            getPaidBtn.isEnabled = false
        }

        println("START CASH OUT")

        // Check Email
        val email = paypalInput.text.toString()
        // An empty email skips the format check and shows its own message; either failure leaves
        // canContinue false.
        var canContinue = email != ""
        if(canContinue){
            if(CyreToHelper.isValidEmail(email)){
                canContinue = true
            } else { // Email structure is not valid
                canContinue = false
                CyreToHelper.showNoti("Please enter the Valid Paypal Email", R.color.colorError, this)
            }
        } else {
            CyreToHelper.showNoti("Please enter your Paypal Email", R.color.colorError, this)
        }

        if (uid != "" && canContinue) { // Valid Email & UID
            val u = HashMap<String, String>()

            db = FirebaseDatabase.getInstance().reference
            db.child("users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Loop through data and build user object
                    for (data in dataSnapshot.children.toMutableList()) {
                        u.put(data.key.toString(), data.value.toString())
                    }

                    var winnings = 0.00 // PlaceHolder var for current_winning
                    var needsW9 = false // Whether a W9 is needed before cashing out

                    // Users Winning Balance
                    // Makes sure the key exists in DB
                    if(dataSnapshot.hasChild("current_winnings")){
                        // A balance that does not parse as a number counts as 0.00, which leads to
                        // the zero-balance message below.
                        winnings = u["current_winnings"].toString().toDoubleOrNull() ?: 0.00
                    }

                    if(u["W9"] != null){
                        w9 = u["W9"].toString()
                    }

                    if (u["yearly_winnings"] != null) { // Key already exists in DB
                        val prevWins = u["yearly_winnings"].toString().toDoubleOrNull() ?: 0.00
                        val totalWins = prevWins + winnings //Entire winnings of this year

                        yearlyWinning = totalWins // Keep value out of scope to insert into DB
                        // For example, a previous 450 plus a current 200 gives 650, which reaches
                        // 600, so a W9 is needed unless the stored W9 is "2"; a watched of "1"
                        // forces the need below 600 too.
                        needsW9 = (totalWins >= 600 || watched == "1") && w9 != "2"

                    } else { // Key does NOT exist in DB yet
                        needsW9 = (winnings >= 600 || watched == "1") && w9 != "2"
                        yearlyWinning = winnings
                    }

                    if (dataSnapshot.hasChild("current_winnings")) {
                        if (winnings != 0.00) { // Has a non-zero balance
                            // The email is saved as soon as the balance is non-zero, before the W9
                            // checks and the daily limit, so it is stored even when no payout
                            // follows.
                            db.child("users").child(uid).child("paypal_email").setValue(email)

                            if (needsW9 && watched == "1") {
                                // With watched at "1": a W9 of "3" or "4" writes 4 and asks for a
                                // form, "2" or "0" goes on to payout, and any other value means
                                // processing is still pending.
                                if(w9 != "3" && w9 != "4"){
                                    if(w9 != "2" && w9 != "0"){
                                        CyreToHelper.popUpNoti("We are still processing your W9 - you will receive an email from us when it is ready to cash out!", "W9 Processing", this@ClaimPrizeActivity)
                                        runOnUiThread {
                                            getPaidBtn.text = getString(R.string.getPaidBtn)
                                            getPaidBtn.isEnabled = true
                                        }
                                    } else {
                                        letCashOut(email, u)
                                    }
                                } else {
                                    // The message appears only after the write succeeds, but the
                                    // button is re-enabled at once without waiting for it.
                                    db.child("users").child(uid).child("W9").setValue(4).addOnSuccessListener {
                                        CyreToHelper.popUpNoti("Congratulations BIG WINNER!! Since you have won so much cash, the IRS requires a W9 to be filed. Please check your email for a DocuSign link. Once you sign and submit it you will be able to cash out within 24hrs.","Sending W9",this@ClaimPrizeActivity)
                                    }
                                    runOnUiThread {
                                        getPaidBtn.text = getString(R.string.getPaidBtn)
                                        getPaidBtn.isEnabled = true
                                    }
                                }
                            } else if(needsW9){
                                // Without watched at "1", a W9 of "1" means the form is pending;
                                // any other value is set to 1 and a form is requested.
                                if(w9 == "1"){
                                    CyreToHelper.popUpNoti("We are still processing your W9 - you will receive an email from us when it is ready to cash out!", "W9 Processing", this@ClaimPrizeActivity)
                                }else{
                                    db.child("users").child(uid).child("W9").setValue(1).addOnSuccessListener {
                                        CyreToHelper.popUpNoti("Congratulations BIG WINNER!! Since you have won so much cash, the IRS requires a W9 to be filed. Please check your email for a DocuSign link. Once you sign and submit it you will be able to cash out within 24hrs.","Sending W9",this@ClaimPrizeActivity)
                                    }
                                }
                                runOnUiThread {
                                    getPaidBtn.text = getString(R.string.getPaidBtn)
                                    getPaidBtn.isEnabled = true
                                }
                            } else { // No W9 needed

                                letCashOut(email, u)
                            }
                        } else { // Zero or empty balance
                            CyreToHelper.popUpNoti("You must have more than $5.00 to cash out!", "Warning", this@ClaimPrizeActivity)
                            runOnUiThread {
                                getPaidBtn.text = getString(R.string.getPaidBtn)
                                getPaidBtn.isEnabled = true
                            }
                        }
                    } else { // No balance stored
                        CyreToHelper.popUpNoti("You must have more than $0.00 to cash out!", "Warning", this@ClaimPrizeActivity)
                        runOnUiThread {
                            getPaidBtn.text = getString(R.string.getPaidBtn)
                            getPaidBtn.isEnabled = true
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    runOnUiThread {
                        getPaidBtn.text = getString(R.string.getPaidBtn)
                        getPaidBtn.isEnabled = true
                    }
                }
            })
        } else { // No UID or no valid email
            runOnUiThread {
                getPaidBtn.text = getString(R.string.getPaidBtn)
                getPaidBtn.isEnabled = true
            }
        }
    }

    /**
     * Takes the email and the user map read by cashOut and uses the uid, yearlyWinning and w9
     * fields that cashOut's callback set.
     */
    fun letCashOut(email: String, u: HashMap<String, String>){

        val yr = Calendar.getInstance().get(Calendar.YEAR).toString()
        // Builds a month-day-year key with zero padding: Calendar months start at 0, so month
        // index 2 becomes "03" and day 7 becomes "07", followed by the four-digit year.
        val date = (Calendar.getInstance().get(Calendar.MONTH) + 1).toString().padStart(2, '0') + Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0') + yr
        db.child("payouts").child(date).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                runOnUiThread {
                    getPaidBtn.text = getString(R.string.getPaidBtn)
                    getPaidBtn.isEnabled = true
                }
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // An entry for this uid under today's key means a payout has already been recorded
                // today.
                if (dataSnapshot.hasChild(uid)) {
                    CyreToHelper.popUpNoti("You may only cash out one time per day.", "Error", this@ClaimPrizeActivity)
                    runOnUiThread {
                        getPaidBtn.text = getString(R.string.getPaidBtn)
                        getPaidBtn.isEnabled = true
                    }
                } else {
                    println("GOOD TO CASH OUT")
                    if (uid != "" && date != "") {

                        // Paid out as the stored text, not the parsed number, so the payout record
                        // keeps the exact stored form.
                        val winnings = u["current_winnings"].toString()

                        // These six writes are sent separately with no completion listener, and
                        // the success message below is shown without waiting for them.
                        db.child("users").child(uid).child("current_winnings").setValue("0.00")
                        db.child("users").child(uid).child("yearly_winnings").setValue(yearlyWinning.toString())
                        db.child("users").child(uid).child("W9").setValue(w9)

                        db.child("payouts").child(date).child(uid).child("UID").setValue(uid)
                        db.child("payouts").child(date).child(uid).child("winnings").setValue(winnings)
                        db.child("payouts").child(date).child(uid).child("paypal_email").setValue(email)

                        CyreToHelper.popUpNoti("Your money is on the way! Please allow up to 24 hours.", "Success!", this@ClaimPrizeActivity)

                        runOnUiThread {
                            earningLbl.text = "$0.00"
                            getPaidBtn.text = getString(R.string.getPaidBtn)
                            getPaidBtn.isEnabled = true
                        }
                    } else { // UID or DATE empty
                        CyreToHelper.popUpNoti("Please try to cash out next 15 minutes.", "Error!", this@ClaimPrizeActivity)
                        runOnUiThread {
                            getPaidBtn.text = getString(R.string.getPaidBtn)
                            getPaidBtn.isEnabled = true
                        }
                    }
                }
            }
        })
    }
}
