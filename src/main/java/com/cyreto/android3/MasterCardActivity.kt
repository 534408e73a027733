/*
 * Collects a signed-in user's name and mailing address and records a card cash-out of their stored
 * winnings in Firebase Realtime Database. On start, the code checks sign-in and loads the user's
 * record under users/<uid> into the shared map u, which fills the form and decides whether the
 * update button stays enabled. Pressing the button validates the form. Then updateData re-reads
 * the record and totals current and yearly winnings to decide whether a W9 step blocks the payout,
 * and letCashOut writes the payout under card_payouts/<date>/<uid> at most once per day. Every
 * path through updateData and letCashOut ends by calling the passed callback, which restores the
 * button.
 */
package com.cyreto.android3

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.mikepenz.iconics.view.IconicsButton
import com.cyreto.android3.helpers.CyreToHelper
import java.util.Calendar

/**
 * Holds state between the load in getUserInfo and the later cash-out. uid and u must be filled
 * before updateData can do anything but return through its callback.
 */
class MasterCardActivity : AppCompatActivity() {
    /**
     * Nullable only by declaration; each use goes through ?. so a null here takes the signed-out
     * path in authHandler.
     */
    var mAuth: FirebaseAuth? = FirebaseAuth.getInstance()
    /**
     * Assigned in getUserInfo and again in updateData; letCashOut uses it without assigning, so it
     * relies on one of those having run first.
     */
    lateinit var db: DatabaseReference
    /**
     * Stays empty until getUserInfo finds a current user; updateData treats the empty string as
     * not loaded and only calls back.
     */
    var uid = ""
    /**
     * Every child of the user's record as a string, keyed by child name. getUserInfo adds defaults
     * for email, phone and current_winnings, and updateData overwrites entries with a fresh read
     * before letCashOut takes winnings, email and phone from it.
     */
    val u = HashMap<String, String>()
    /**
     * Read from the record in getUserInfo; letCashOut writes this value plus 100 back, so the
     * bonus is based on the value seen at load time.
     */
    var rewardTickets = 0
    /**
     * String form of the record's W9 child. It stays "0" when the record has none, which
     * updateData treats like the other values that need a W9 once the threshold is met. letCashOut
     * writes it back as it stands.
     */
    var w9 = "0"
    /**
     * Set in updateData to current plus yearly winnings, then stored as the new yearly_winnings by
     * letCashOut when current_winnings is zeroed. For example, 450.0 current and 200.0 yearly
     * gives 650.0.
     */
    var yearlyWinning: Double = 0.0

    /**
     * Only wires the buttons and input rules; the data load happens in onStart, so it repeats each
     * time the activity comes back to the foreground.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_master_card)

        //  Buttons
        btnHandler()

        //  Settings for all Input Validations
        inputSetting()
    }

    /**
     * Runs on every start, so the sign-in check and the user reload happen again after returning
     * from another screen.
     */
    override fun onStart() {
        super.onStart()

        /**
         * Authenticate
         */
        authHandler()
    }

    /**
     * Sets the keyboard type of each field, then installs the character filters; address, city and
     * state get an input type but no filter.
     */
    private fun inputSetting() {
        /**
         * Input types for each field, then filters:
         * names accept only letters and digits, the zip code only digits.
         */
        findViewById<EditText>(R.id.firstNameInput).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        findViewById<EditText>(R.id.lastNameInput).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        findViewById<EditText>(R.id.addressInput).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        findViewById<EditText>(R.id.address2Input).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        findViewById<EditText>(R.id.cityInput).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        findViewById<EditText>(R.id.stateInput).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        findViewById<EditText>(R.id.zipInput).inputType = InputType.TYPE_CLASS_NUMBER

        // An InputFilter returns null to accept the typed text as is, or returns a replacement.
        // This one keeps only letters and digits from source[start, end), so typing "Anne-Marie"
        // leaves "AnneMarie" and spaces are removed too.
        val nameFilter = InputFilter { source, start, end, dest, dstart, dend ->
            val builder = StringBuilder(end - start)
            var allCharactersValid = true
            for (i in start until end) {
                val char = source[i]
                if (Character.isLetter(char) || Character.isDigit(char)) {
                    builder.append(char)
                } else {
                    allCharactersValid = false
                }
            }
            when {
                // Null leaves the edit untouched, which keeps the original spans and avoids
                // building a new string for ordinary typing.
                allCharactersValid -> null
                // Styled input, such as a paste or composing text, gets its spans copied onto the
                // shorter result, so formatting carried by the source is not lost.
                source is Spanned -> {
                    val spannableString = SpannableString(builder)
                    TextUtils.copySpansFrom(source, start, start + spannableString.length, null,
                            spannableString, 0)
                    spannableString
                }
                else -> builder
            }
        }

        // Only the two name fields use this filter.
        findViewById<EditText>(R.id.firstNameInput).filters = arrayOf(nameFilter)
        findViewById<EditText>(R.id.lastNameInput).filters = arrayOf(nameFilter)

        // Same pattern as the name filter but keeps digits only; "12345-6789" becomes "123456789",
        // and no length limit is set here.
        val zipFilter = InputFilter { source, start, end, dest, dstart, dend ->
            val builder = StringBuilder(end - start)
            var allCharactersValid = true
            for (i in start until end) {
                val char = source[i]
                if (Character.isDigit(char)) {
                    builder.append(char)
                } else {
                    allCharactersValid = false
                }
            }
            when {
                allCharactersValid -> null
                source is Spanned -> {
                    val spannableString = SpannableString(builder)
                    TextUtils.copySpansFrom(source, start, start + spannableString.length, null,
                            spannableString, 0)
                    spannableString
                }
                else -> builder
            }
        }

        // Assigning filters replaces any filters set in the layout for this field.
        findViewById<EditText>(R.id.zipInput).filters = arrayOf(zipFilter)
    }


    /**
     * The update button starts the whole cash-out chain; savePayoutData disables it and only the
     * callback at the end of that chain enables it again.
     */
    private fun btnHandler() {
        findViewById<IconicsButton>(R.id.backBtn).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.updateBtn).setOnClickListener {
            savePayoutData()
        }
    }

    /**
     * Called from onStart; a signed-out user is sent to MainActivity, while this activity is not
     * finished here.
     */
    private fun authHandler() {
        /**
         * Check if the User is signed in.
         * If not, send the User back to the Main Page, otherwise load the user's data.
         */
        if (mAuth?.currentUser == null) {
            popToRoot(this)
        } else {
            getUserInfo()
        }
    }

    private fun popToRoot(context: Context) {
        var intent = Intent(context, MainActivity::class.java)
        // With CLEAR_TOP, if MainActivity is already on the back stack, every activity above it,
        // including this one, is removed and that instance is brought forward.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }

    /**
     * Repeats the null check so it can be called on its own; with a user present it stores uid and
     * starts a one-time read of users/<uid>.
     */
    private fun getUserInfo() {
        val user = mAuth?.currentUser
        if (user == null) {
            popToRoot(this)
        } else {
            uid = user.uid
            db = FirebaseDatabase.getInstance().reference
            // A single-value listener reads once and then detaches, so later changes to the record
            // do not refresh this screen.
            db.child("users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {
                    /**
                     * Setting all data from Firebase snapshot into a Hashmap
                     * Then fill in the page on the UI thread
                     */
                    for (e in p0.children.toMutableList()) {
                        // Values are stored through toString, so numbers arrive as their string
                        // form and later code parses them back.
                        u.put(e.key.toString(), e.value.toString())
                    }
                    // These defaults make email and phone present in u, so letCashOut writes empty
                    // strings for users without them.
                    if (!p0.hasChild("email")) {
                        u.put("email", "")
                    }
                    if (!p0.hasChild("phone")) {
                        u.put("phone", "")
                    }
                    // A stored ".00" or empty string is normalized to "0.00", as is a missing
                    // value, so the parse below sees a number.
                    if (p0.hasChild("current_winnings")) {
                        if (u.get("current_winnings") == ".00" || u.get("current_winnings") == "") {
                            u.put("current_winnings", "0.00")
                        }
                    } else {
                        u.put("current_winnings", "0.00")
                    }

                    // At or below 5 the user is warned and the update button is disabled; for
                    // example, "5.00" disables it while "5.01" leaves it on. This only affects the
                    // loaded screen; updateData makes its own check against zero.
                    if (u.get("current_winnings").toString().toFloat() <= 5) {
                        runOnUiThread {
                            CyreToHelper.popUpNoti(
                                    "You must have more than $5.00 to cash out!",
                                    "Warning",
                                    this@MasterCardActivity)
                            findViewById<Button>(R.id.updateBtn).isEnabled = false
                        }
                    }

                    // The !! relies on the key existing in u, which the hasChild check guarantees
                    // since every child was copied into it.
                    if (p0.hasChild("rewardTickets")) {
                        rewardTickets = u.get("rewardTickets")!!.toInt()
                    }

                    // Shows the balance with a dollar sign in front of the stored text, so "0.00"
                    // becomes "$0.00". address and address2 are not pre-filled, only the five
                    // fields checked below.
                    runOnUiThread {
                        var myFormatedNumber = "$" + u.get("current_winnings")
                        println(myFormatedNumber)
                        findViewById<TextView>(R.id.earningLbl).text = "$" + u.get("current_winnings")

                        if (p0.hasChild("first_name")) {
                            findViewById<EditText>(R.id.firstNameInput).setText(u.get("first_name"))
                        }
                        if (p0.hasChild("last_name")) {
                            findViewById<EditText>(R.id.lastNameInput).setText(u.get("last_name"))
                        }
                        if (p0.hasChild("city")) {
                            findViewById<EditText>(R.id.cityInput).setText(u.get("city"))
                        }
                        if (p0.hasChild("state")) {
                            findViewById<EditText>(R.id.stateInput).setText(u.get("state"))
                        }
                        if (p0.hasChild("zip")) {
                            findViewById<EditText>(R.id.zipInput).setText(u.get("zip"))
                        }
                    }
                }

                // A failed or denied read leaves the form empty and the button enabled.
                override fun onCancelled(p0: DatabaseError) {
                    CyreToHelper.showNoti("Error. Please try again later.", R.color.colorError, this@MasterCardActivity)
                }
            })
        }
    }

    /**
     * Reads every field first, then validates; address2 is the one field allowed to be empty.
     */
    private fun savePayoutData() {

        var fName = findViewById<EditText>(R.id.firstNameInput).text.toString()
        var lName = findViewById<EditText>(R.id.lastNameInput).text.toString()
        var zip = findViewById<EditText>(R.id.zipInput).text.toString()
        var address = findViewById<EditText>(R.id.addressInput).text.toString()
        var address2 = findViewById<EditText>(R.id.address2Input).text.toString()
        var city = findViewById<EditText>(R.id.cityInput).text.toString()
        var state = findViewById<EditText>(R.id.stateInput).text.toString()
        var canUpdate = true


        // The click listener already runs on the UI thread, where runOnUiThread executes its block
        // immediately, so canUpdate is set before the check below reads it. The checks stop at the
        // first empty field in the order first name, last name, address, city, state, zip, and
        // show one message.
        runOnUiThread {
            findViewById<Button>(R.id.updateBtn).isEnabled = false
            findViewById<Button>(R.id.updateBtn).text = getString(R.string.loadingBtn)
            if (fName == "") {
                println("First Name is empty")
                CyreToHelper.showNoti(
                        "First Name is required.",
                        R.color.colorError,
                        this@MasterCardActivity
                )
                canUpdate = false
            } else if (lName == "") {
                println("Last Name is empty")
                CyreToHelper.showNoti(
                        "Last Name is required.",
                        R.color.colorError,
                        this@MasterCardActivity
                )
                canUpdate = false
            } else if (address == "") {
                println("Address is empty")
                CyreToHelper.showNoti(
                        "Address is required.",
                        R.color.colorError,
                        this@MasterCardActivity
                )
                canUpdate = false
            } else if (city == "") {
                println("City is empty")
                CyreToHelper.showNoti(
                        "City is required.",
                        R.color.colorError,
                        this@MasterCardActivity
                )
                canUpdate = false
            } else if (state == "") {
                println("State is empty")
                CyreToHelper.showNoti(
                        "State is required.",
                        R.color.colorError,
                        this@MasterCardActivity
                )
                canUpdate = false
            } else if (zip == "") {
                println("Zipcode is empty")
                CyreToHelper.showNoti(
                        "Zipcode is required.",
                        R.color.colorError,
                        this@MasterCardActivity
                )
                canUpdate = false
            }
        }

        // The button stays disabled with the loading text until updateData calls back; after a
        // validation failure it is restored at once.
        if (canUpdate) {
            updateData(
                    fName,
                    lName,
                    address,
                    address2,
                    city,
                    state,
                    zip){
                // The callback can be invoked from a Firebase listener, so the button change is
                // posted to the UI thread.
                runOnUiThread {
                    findViewById<Button>(R.id.updateBtn).isEnabled = true
                    findViewById<Button>(R.id.updateBtn).text = getString(R.string.updateBtn)
                }
            }
        } else {
            runOnUiThread {
                findViewById<Button>(R.id.updateBtn).isEnabled = true
                findViewById<Button>(R.id.updateBtn).text = getString(R.string.updateBtn)
            }
        }
    }

    /**
     * CASH OUT
     */
    private fun updateData(
            fName: String,
            lName: String,
            address: String,
            address2: String,
            city: String,
            state: String,
            zip: String,
            callback: () -> Unit) {
        // Re-reads users/<uid> instead of relying on the values loaded at start, updates u, and
        // decides whether a W9 is needed. It then records a W9 state change, shows a message, or
        // hands off to letCashOut, and each branch ends in exactly one callback call. An empty uid
        // means getUserInfo never found a user, and the method only calls back.
        if (uid != "") {
            db = FirebaseDatabase.getInstance().reference
            db.child("users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {

                    // Refreshing u here means letCashOut pays out the winnings, email and phone as
                    // they are now, not as they were when the screen opened.
                    for (e in p0.children.toMutableList()) {
                        u.put(e.key.toString(), e.value.toString())
                    }

                    var current_winnings = 0.0

                    if (p0.hasChild("current_winnings")) {
                        u.get("current_winnings").toString().toDoubleOrNull()?.let {
                            current_winnings = it
                        }
                    }

                    var needsW9 = false

                    // This code writes W9 both as numbers (1 and 4) and as the string w9; reading
                    // it through toString turns a stored number 1 into "1", so the string
                    // comparisons below match either form.
                    if (u.get("W9") != null) {
                        w9 = u.get("W9").toString()
                    }


                    // current_winnings becomes current plus yearly; 450 + 200 = 650 crosses the
                    // 600 threshold even though neither part does alone. When yearly_winnings is
                    // absent the total is the current amount alone.
                    if (u.get("yearly_winnings") != null) {
                        u.get("yearly_winnings").toString().toDoubleOrNull()?.let {
                            current_winnings += it
                        }
                        yearlyWinning = current_winnings
                        // needsW9 is set for W9 values "0", "1", "3" and "4" once the total
                        // reaches 600 or watched is "1". "2" and any other value leave it false,
                        // so those users go straight to letCashOut.
                        if (current_winnings >= 600 || watched == "1") {
                            when (w9) {
                                "0" -> needsW9 = true
                                "1" -> needsW9 = true
                                "2" -> {
                                }
                                "3" -> needsW9 = true
                                "4" -> needsW9 = true
                            }

                        }
                    } else {
                        // Same rule as above, for a record without yearly_winnings.
                        if (current_winnings >= 600 || watched == "1") {
                            when (w9) {
                                "0" -> needsW9 = true
                                "1" -> needsW9 = true
                                "2" -> {
                                }
                                "3" -> needsW9 = true
                                "4" -> needsW9 = true
                            }

                        }
                        yearlyWinning = current_winnings
                    }

                    // With no current_winnings child at all, the attempt ends silently through the
                    // callback; a value that is zero or unparsable shows the warning instead.
                    if (p0.hasChild("current_winnings")) {
                        if ((u.get("current_winnings").toString().toDoubleOrNull() ?: 0.0) != 0.0) {

                            // When watched is "1": W9 "3" or "4" is set to 4 and the W9 message is
                            // shown; "0" or "2" proceeds to letCashOut; anything else gets the
                            // processing message. The W9 message appears only after the write
                            // succeeds.
                            if (needsW9 && watched == "1") {
                                //send off W9 to user
                                if (w9 == "3" || w9 == "4") {
                                    //user still has old w9
                                    db.child("users").child(uid).child("W9").setValue(4)
                                            .addOnSuccessListener {
                                                CyreToHelper.popUpNoti("Congratulations BIG WINNER!! Since you have won so much cash, the IRS requires a W9 to be filed. Please check your email for a DocuSign link. Once you sign and submit it you will be able to cash out within 24hrs.", "Sending W9", this@MasterCardActivity)
                                                callback()
                                            }
                                            .addOnFailureListener {
                                                CyreToHelper.showNoti("Error. Please try again later.", R.color.colorError, this@MasterCardActivity)
                                                callback()
                                            }
                                } else if (w9 == "2" || w9 == "0") {
                                    //user already has the paperwork
                                    letCashOut(
                                            fName,
                                            lName,
                                            address,
                                            address2,
                                            city,
                                            state,
                                            zip,
                                            u) {
                                        callback()
                                    }
                                } else {
                                    // Within this branch only W9 "1" reaches here, since needsW9
                                    // limits the value to "0", "1", "3" or "4".
                                    CyreToHelper.popUpNoti("We are still processing your W9 - you will receive an email from us when it is ready to cash out!", "W9 Processing", this@MasterCardActivity)
                                    callback()
                                }
                            } else if (needsW9) {
                                //send off W9 to user
                                if (w9 == "1") {
                                    //W9 is still being processed
                                    CyreToHelper.popUpNoti("We are still processing your W9 - you will receive an email from us when it is ready to cash out!", "W9 Processing", this@MasterCardActivity)
                                    callback()
                                } else {
                                    // Without watched being "1", any needing value other than "1"
                                    // ("0", "3" or "4") is set to 1 and the W9 message is shown;
                                    // no payout is attempted in this call.
                                    db.child("users").child(uid).child("W9").setValue(1)
                                            .addOnSuccessListener {
                                                CyreToHelper.popUpNoti("Congratulations BIG WINNER!! Since you have won so much cash, the IRS requires a W9 to be filed. Please check your email for a DocuSign link. Once you sign and submit it you will be able to cash out within 24hrs.", "Sending W9", this@MasterCardActivity)
                                                callback()
                                            }
                                            .addOnFailureListener {
                                                CyreToHelper.showNoti("Error. Please try again later.", R.color.colorError, this@MasterCardActivity)
                                                callback()
                                            }
                                }
                            } else {
                                // No W9 step is needed, so the payout goes ahead with the
                                // refreshed u.
                                letCashOut(
                                        fName,
                                        lName,
                                        address,
                                        address2,
                                        city,
                                        state,
                                        zip,
                                        u) {
                                    callback()
                                }
                            }
                        } else {
                            // Reached when the stored current_winnings parses to 0.0 or fails to
                            // parse.
                            CyreToHelper.popUpNoti("You must have more than $5.00 to cash out!", "Warning", this@MasterCardActivity)
                            callback()
                        }
                    } else {
                        callback()
                    }
                }

                // A failed read shows an error and still calls back so the button is restored.
                override fun onCancelled(p0: DatabaseError) {
                    runOnUiThread {
                        CyreToHelper.showNoti(
                                "Error. Please try again later.",
                                R.color.colorError,
                                this@MasterCardActivity)
                    }
                    callback()
                }
            })
        } else {
            callback()
        }
    }

    /**
     * Builds a date key and reads card_payouts/<date>; a child named after uid there means this
     * user already cashed out that day by the device's calendar. Otherwise it writes the payout
     * record and resets the user's balance.
     */
    internal fun letCashOut(
            fName: String,
            lName: String,
            address: String,
            address2: String,
            city: String,
            state: String,
            zip: String,
            u: HashMap<String, String>,
            callback: () -> Unit) {
        //Check to make sure the user hasn't already cashed out today
        val year = Calendar.getInstance().get(Calendar.YEAR).toString()
        // Calendar.MONTH counts from 0, hence the +1; padding turns month index 2 and day 7 into
        // "03" and "07".
        val month = (Calendar.getInstance().get(Calendar.MONTH) + 1).toString().padStart(2, '0')
        val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
        // The key is month, day, then the year, with no separators. Each component calls
        // Calendar.getInstance() separately.
        val date = month + day + year
        db.child("card_payouts").child(date).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                CyreToHelper.popUpNoti("Please try to cash out next 15 minutes.", "Error!", this@MasterCardActivity)
                callback()
            }

            override fun onDataChange(p0: DataSnapshot) {
                // hasChild(uid) on the day's node is the once-per-day check; it reads that day's
                // payouts for all users to test one key.
                if (p0.hasChild(uid)) {
                    CyreToHelper.popUpNoti("You may only cash out one time per day.", "Error", this@MasterCardActivity)
                    callback()
                } else {
                    println("GOOD TO CASH OUT")
                    // date is built from padded numbers and is never empty, so uid is the part of
                    // this check that can fail.
                    if (uid != "" && date != "") {
                        val winnings = u.get("current_winnings").toString()
                        val email = u.get("email").toString()
                        val phone = u.get("phone").toString()
                        // These writes are issued one after another without waiting for their
                        // results; the success message and callback below follow straight away.
                        db.child("users").child(uid).child("current_winnings").setValue("0.00")
                        db.child("users").child(uid).child("yearly_winnings").setValue(yearlyWinning.toString())
                        db.child("users").child(uid).child("W9").setValue(w9)
                        // The payout record holds the winnings as read into u, the form's name and
                        // address, and the stored email and phone.
                        db.child("card_payouts").child(date).child(uid).child("UID").setValue(uid)
                        db.child("card_payouts").child(date).child(uid).child("winnings").setValue(winnings)
                        db.child("card_payouts").child(date).child(uid).child("first_name").setValue(fName)
                        db.child("card_payouts").child(date).child(uid).child("last_name").setValue(lName)
                        db.child("card_payouts").child(date).child(uid).child("email").setValue(email)
                        db.child("card_payouts").child(date).child(uid).child("phone").setValue(phone)
                        db.child("card_payouts").child(date).child(uid).child("address").setValue(address)
                        db.child("card_payouts").child(date).child(uid).child("address2").setValue(address2)
                        db.child("card_payouts").child(date).child(uid).child("city").setValue(city)
                        db.child("card_payouts").child(date).child(uid).child("state").setValue(state)
                        db.child("card_payouts").child(date).child(uid).child("zip").setValue(zip)
                        // Adds 100 to the rewardTickets value loaded in getUserInfo, overwriting
                        // whatever the record holds now.
                        db.child("users").child(uid).child("rewardTickets").setValue(rewardTickets + 100)
                        CyreToHelper.popUpNoti("Your money is on the way! Please allow up to 7 to 14 business days.", "Success!", this@MasterCardActivity)
                        runOnUiThread {
                            // Shows $0.00 to match the zeroed current_winnings without re-reading
                            // the record.
                            findViewById<TextView>(R.id.earningLbl).text = "$0.00"
                        }
                        callback()
                    } else {
                        CyreToHelper.popUpNoti("Please try to cash out next 15 minutes.", "Error!", this@MasterCardActivity)
                        callback()
                    }
                }
            }
        })
    }
}
