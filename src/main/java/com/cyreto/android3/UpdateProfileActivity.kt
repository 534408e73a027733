/*
 * Loads the signed-in user's profile record from the Firebase Realtime Database under users/<uid>,
 * fills the edit form with it, and writes the edited fields back. onStart calls getUserInfo, which
 * sets uid and the saved username and, from the stored country, picks either a digits-only zip
 * field or a letters-and-digits province field. The update button runs updateUserInfo: it
 * validates the form, looks up city and state from the zip on a background thread for United
 * States profiles, and sends a changed username through checkUsername before updateData writes
 * each field. uid must be set before updateData writes anything, username holds the last loaded or
 * saved name, and updateUsername is true between a name passing checkUsername and updateData
 * running.
 */
package com.cyreto.android3

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.WindowManager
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
import com.cyreto.android3.helpers.CyreToHelper.Companion.isValidEmail
import com.cyreto.android3.helpers.CyreToHelper.Companion.removeCharsFirebase
import com.cyreto.android3.helpers.CyreToHelper.Companion.serverUrl
import com.cyreto.android3.helpers.CyreToHelper.Companion.showNoti
import java.net.URL
import org.json.JSONObject

class UpdateProfileActivity : AppCompatActivity() {
    /**
     * Root reference of the database; getUserInfo, updateData and checkUsername each assign it
     * right before use, so none of them relies on another having set it.
     */
    lateinit var db: DatabaseReference
    /**
     * Set true once checkUsername approves a new name in updateUserInfo, and reset by updateData;
     * while it is true, checkUsername returns without querying.
     */
    var updateUsername = false
    var mAuth: FirebaseAuth? = FirebaseAuth.getInstance()
    /**
     * username starts empty and then holds the name read in getUserInfo or last written by
     * updateData; uid stays empty until getUserInfo finds a signed-in user, and updateData writes
     * nothing while it is empty.
     */
    var username = ""; var uid = ""

    /**
     * Sets up the form's input rules and button handlers; the profile data itself is loaded later
     * in onStart, not here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_profile)

        /*Disable the country field*/
        findViewById<TextView>(R.id.countryInput).isEnabled = false

        /*Force text on EditText fields*/
        findViewById<EditText>(R.id.emailInput).inputType    = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        findViewById<EditText>(R.id.firstNameInput).inputType= InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        findViewById<EditText>(R.id.lastNameInput).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME

        /*FirstName,LastName and Username ONLY LETTERS AND NUMBERS*/
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            val sb = StringBuilder()
            var keepOriginal = true
            // keepOriginal stays true only if every inserted character is a letter or digit;
            // returning null then tells the framework to accept the insertion unchanged. Otherwise
            // the disallowed characters are dropped, e.g. pasting "ab-c 1" inserts "abc1".
            // Character.isLetter also accepts non-ASCII letters such as "é".
            for (i in start until end) {
                if (Character.isLetter(source[i]) || Character.isDigit(source[i])) {
                    sb.append(source[i]);
                } else keepOriginal = false
            }
            if (keepOriginal) {
                null
            } else if (source is Spanned) {
                val sp = SpannableString(sb)
                // Spans such as styling or composing marks are copied from source onto the shorter
                // filtered text, starting at offset 0, so a Spanned input comes back as a Spanned
                // result.
                TextUtils.copySpansFrom(source, start, start + sb.length, null, sp, 0)
                sp
            } else {
                sb
            }
        }
        // The same filter object is shared by three fields; it keeps no state between calls, so
        // sharing is harmless.
        findViewById<EditText>(R.id.firstNameInput).filters = arrayOf(filter)
        findViewById<EditText>(R.id.lastNameInput).filters = arrayOf(filter)
        findViewById<EditText>(R.id.usernameInput).filters = arrayOf(filter)
        val emailFilter = InputFilter { source, start, end, dest, dstart, dend ->
            val specialChars = arrayOf("@", ".", "-", "_")
            val sb = StringBuilder()
            var keepOriginal = true
            for (i in start until end) {
                if (Character.isLetter(source[i]) || Character.isDigit(source[i]) || specialChars.contains(source[i].toString())) {
                    sb.append(source[i]);
                } else keepOriginal = false
            }
            if (keepOriginal) {
                null
            } else if (source is Spanned) {
                val sp = SpannableString(sb)
                TextUtils.copySpansFrom(source, start, start + sb.length, null, sp, 0)
                sp
            } else {
                sb
            }
        }
        findViewById<EditText>(R.id.emailInput).filters = arrayOf(emailFilter)

        // Click handlers are wired before any data has loaded, so a tap before getUserInfo
        // finishes validates whatever the form holds at that moment.
        btnHandler()
        //let the window extend past the screen decorations on android 4.4+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
    }

    /**
     * Runs each time the activity becomes visible again, so returning to this screen reloads the
     * stored profile over any unsaved edits.
     */
    override fun onStart() {
        super.onStart()
        getUserInfo()
    }

    /**
     * With no signed-in user the app returns to MainActivity and nothing is read; otherwise the
     * user's record is read once, not watched for later changes.
     */
    private fun getUserInfo() {
        val user = mAuth?.currentUser
        if (user == null) {
            popToRoot()
        } else {
            uid = user.uid
            // Every child value is stored as its string form, so a zip stored as the number 12345
            // becomes "12345".
            val userInfo = HashMap<String, Any>()
            //getting user info
            db = FirebaseDatabase.getInstance().reference
            db.child("users").child(uid).addListenerForSingleValueEvent(object: ValueEventListener{
                // A cancelled read leaves the form as it is and shows nothing.
                override fun onCancelled(databaseError: DatabaseError) { }
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    dataSnapshot.children.forEach {
                        //store every child as key/value strings
                        userInfo["${it.key}"] = "${it.value}"
                    }

                    //USERNAME
                    if (userInfo["username"] != null) username = userInfo.getValue("username").toString()

                    //FOCUS LISTENER FOR USERNAME
                    if (findViewById<EditText>(R.id.usernameInput).isEnabled) {
                        // Leaving the username field triggers the same length and uniqueness check
                        // as a save, with an empty callback, so only the notifications from
                        // checkUsername are seen. Each load sets this listener again, which
                        // replaces the previous one.
                        findViewById<EditText>(R.id.usernameInput).setOnFocusChangeListener { v, hasFocus ->
                            if (!hasFocus) checkUsername(findViewById<EditText>(R.id.usernameInput).text.toString()) {}
                        }
                    }

                    //User country
                    var country     = ""
                    var email       = ""
                    var fName       = ""
                    var lName       = ""
                    var zip         = ""
                    var state       = ""

                    if (userInfo["country"] != null)    country = userInfo.getValue("country").toString()
                    if (userInfo["email"] != null)      email = "${userInfo.getValue("email")}"
                    if (userInfo["first_name"] != null) fName = "${userInfo.getValue("first_name")}"
                    if (userInfo["last_name"] != null)  lName = "${userInfo.getValue("last_name")}"
                    if (userInfo["zip"] != null)        zip = "${userInfo.getValue("zip")}"
                    if (userInfo["state"] != null)      state = "${userInfo.getValue("state")}"

                    // The stored country, not any field the user can edit, decides which form
                    // layout is used, since countryInput was disabled in onCreate.
                    if (country == "United States") {
                        findViewById<TextView>(R.id.zipLbl).text = getString(R.string.zipLbl)
                        // TYPE_CLASS_PHONE brings up a number-style keyboard, and the filter below
                        // still removes anything that is not a digit.
                        findViewById<EditText>(R.id.zipInput).inputType = InputType.TYPE_CLASS_PHONE
                        val filter = InputFilter { source, start, end, dest, dstart, dend ->
                            val sb = StringBuilder()
                            var keepOriginal = true
                            for (i in start until end) {
                                if (Character.isDigit(source[i])) {
                                    sb.append(source[i]);
                                } else keepOriginal = false
                            }
                            if (keepOriginal) {
                                null
                            } else if (source is Spanned) {
                                val sp = SpannableString(sb)
                                TextUtils.copySpansFrom(source, start, start + sb.length, null, sp, 0)
                                sp
                            } else {
                                sb
                            }
                        }
                        findViewById<EditText>(R.id.zipInput).filters = arrayOf(filter)
                    } else {
                        findViewById<TextView>(R.id.zipLbl).text = getString(R.string.provinceLbl)
                        findViewById<EditText>(R.id.zipInput).inputType = InputType.TYPE_CLASS_TEXT
                        val filter = InputFilter { source, start, end, dest, dstart, dend ->
                            val sb = StringBuilder()
                            var keepOriginal = true
                            for (i in start until end) {
                                if (Character.isLetter(source[i]) || Character.isDigit(source[i])) {
                                    sb.append(source[i]);
                                } else keepOriginal = false
                            }
                            if (keepOriginal) {
                                null
                            } else if (source is Spanned) {
                                val sp = SpannableString(sb)
                                TextUtils.copySpansFrom(source, start, start + sb.length, null, sp, 0)
                                sp
                            } else {
                                sb
                            }
                        }
                        findViewById<EditText>(R.id.zipInput).filters = arrayOf(filter)
                    }

                    // The filters set above also apply to setText, so a stored value with
                    // disallowed characters appears stripped, e.g. a last name "O'Neil" shows as
                    // "ONeil". United States profiles show zip in zipInput; other countries show
                    // the stored state there as the province.
                    runOnUiThread {
                        findViewById<EditText>(R.id.usernameInput).setText(username)
                        findViewById<EditText>(R.id.emailInput).setText(email)
                        findViewById<EditText>(R.id.firstNameInput).setText(fName)
                        findViewById<EditText>(R.id.lastNameInput).setText(lName)
                        findViewById<EditText>(R.id.zipInput).setText(if (country == "United States") zip else state)
                        findViewById<TextView>(R.id.countryInput).text = country
                    }
                }
            })
        }
    }

    /*fun to send the app to main activity*/
    private fun Context.popToRoot() {
        // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the back stack, the
        // activities above it, including this one, are finished.
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    fun updateUserInfo() {
        val email = findViewById<EditText>(R.id.emailInput).text.toString() .toLowerCase()
        val fName = findViewById<EditText>(R.id.firstNameInput).text.toString()
        val lName = findViewById<EditText>(R.id.lastNameInput).text.toString()
        val country = findViewById<TextView>(R.id.countryInput).text.toString()
        val zip = findViewById<EditText>(R.id.zipInput).text.toString()
        val username = findViewById<EditText>(R.id.usernameInput).text.toString().toLowerCase()

        // city and state are filled only by the zip lookup below; for other countries both stay
        // empty and updateData uses zip as the province instead.
        var city = ""
        var state = ""
        var validation = true
        // This is called from the click listener on the UI thread, so runOnUiThread runs the block
        // at once. All checks run in turn, so several error notifications can appear for one tap.
        runOnUiThread {
            // The button stays disabled while work is pending; each path that ends the attempt
            // re-enables it and restores its label.
            findViewById<Button>(R.id.updateBtn).isEnabled = false // Disable Update BTN
            findViewById<Button>(R.id.updateBtn).text = getString(R.string.loadingBtn) //Change Update BTN text

            //FIRST NAME
            if (fName == "") {
                println("First Name is empty")
                validation = false
                showNoti("First Name is required.", R.color.colorError, this)
                findViewById<Button>(R.id.updateBtn).isEnabled = true
                findViewById<Button>(R.id.updateBtn).text = getString(R.string.updateBtn)
            }

            //EMAIL
            if (email == "") {
                validation = false
                showNoti("Email is required.", R.color.colorError, this)
                findViewById<Button>(R.id.updateBtn).isEnabled = true
                findViewById<Button>(R.id.updateBtn).text = getString(R.string.updateBtn)
            } else if (!isValidEmail(email)) {
                validation = false
                showNoti("Invalid Email.", R.color.colorError, this)
                findViewById<Button>(R.id.updateBtn).isEnabled = true
                findViewById<Button>(R.id.updateBtn).text = getString(R.string.updateBtn)
            }

            //USERNAME
            if (username == "") {
                validation = false
                showNoti("Username is required.", R.color.colorError, this)
                findViewById<Button>(R.id.updateBtn).isEnabled = true
                findViewById<Button>(R.id.updateBtn).text = getString(R.string.updateBtn)
            }

            if (country == "United States") {
                if (zip == "") {
                    validation = false
                    showNoti("Zipcode is required.", R.color.colorError, this)
                    findViewById<Button>(R.id.updateBtn).isEnabled = true
                    findViewById<Button>(R.id.updateBtn).text = getString(R.string.updateBtn)
                } else if (validation) {
                    // The zip lookup is a blocking network read, so it runs on its own thread;
                    // everything that touches views is posted back with runOnUiThread.
                    Thread{
                        try {
                            val response = URL(serverUrl("https://profile-service.example/process/getCityState/$zip")).readText()
                            // Only the text from the first "{" to the last "}" is parsed, so
                            // anything wrapped around the JSON object is ignored. If the reply has
                            // no "{", the substring call throws and the catch below handles it.
                            val data: JSONObject = JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1))

                            // Any status other than "1" clears city and state, but the save still
                            // goes ahead with them empty.
                            if (data.get("status").toString() == "1") {
                                city = data.get("city").toString()
                                state = data.get("state").toString()
                            } else {
                                city = ""
                                state = ""
                            }
                        } catch (e: Exception) {
                            // An unreachable lookup or a reply that is no JSON object saves nothing.
                            runOnUiThread {
                                showNoti("Please try again.", R.color.colorError, this)
                                findViewById<Button>(R.id.updateBtn).isEnabled = true
                                findViewById<Button>(R.id.updateBtn).text = getString(R.string.updateBtn)
                            }
                            return@Thread
                        }
                        // this.username is the name loaded from the database (or last saved), not the lowercased
                        // local value, so the uniqueness check runs only when the user changed it.
                        if (username != this.username) {
                            // The name is saved only when the callback reports it valid; a
                            // rejected name re-enables the button without writing any field.
                            checkUsername(username) { valid ->
                                println(valid)
                                if (valid) {
                                    updateUsername = true
                                    runOnUiThread {updateData(fName, lName, city, state, zip, country, username, email) {
                                        findViewById<Button>(R.id.updateBtn).isEnabled = true
                                        findViewById<Button>(R.id.updateBtn).text = getString(R.string.updateBtn)
                                    }}
                                } else run {
                                    runOnUiThread{
                                        findViewById<Button>(R.id.updateBtn).isEnabled = true
                                        findViewById<Button>(R.id.updateBtn).text = getString(R.string.updateBtn)
                                    }
                                }
                            }
                        } else {
                            println("UPDATE WITHOUT USERNAME")
                            runOnUiThread { updateData(fName, lName, city, state, zip, country, username, email) {
                                findViewById<Button>(R.id.updateBtn).isEnabled = true
                                findViewById<Button>(R.id.updateBtn).text = getString(R.string.updateBtn)
                            }}
                        }
                    }.start() // Get City State from Zip code
                }
            } else {
                // For non-US profiles the zipInput text is the province, which updateData stores
                // under "state".
                if (zip == "") {
                    showNoti("Province is required.", R.color.colorError, this)
                    findViewById<Button>(R.id.updateBtn).isEnabled = true
                    findViewById<Button>(R.id.updateBtn).text = getString(R.string.updateBtn)
                } else if (validation) {
                    // Same username branch as the United States path, minus the zip lookup.
                    if (username != this.username) {
                        checkUsername(username) { valid ->
                            if (valid) {
                                updateUsername = true
                                println("UPDATE PROCESS")
                                runOnUiThread { updateData(fName, lName, city, state, zip, country, username, email) {
                                    findViewById<Button>(R.id.updateBtn).isEnabled = true
                                    findViewById<Button>(R.id.updateBtn).text = getString(R.string.updateBtn)
                                }
                                }
                            } else run {
                                runOnUiThread{
                                    findViewById<Button>(R.id.updateBtn).isEnabled = true
                                    findViewById<Button>(R.id.updateBtn).text = getString(R.string.updateBtn)
                                }
                            }
                        }
                    } else {
                        println("UPDATE WITHOUT USERNAME")
                        runOnUiThread { updateData(fName, lName, city, state, zip, country, username, email) {
                            findViewById<Button>(R.id.updateBtn).isEnabled = true
                            findViewById<Button>(R.id.updateBtn).text = getString(R.string.updateBtn)
                        }}
                    }
                }
            }
        }
    }

    /**
     * Each field is written with its own setValue call, and the success notification and callback
     * follow right away without waiting for the writes to finish. Nothing is written and callback
     * is not called while uid is empty.
     */
    internal fun updateData(fName: String, lName: String, city: String, state: String, zip: String, country: String, username: String, email: String, callback: () -> Unit) {
        if (uid != "") {
            db = FirebaseDatabase.getInstance().reference
            db.child("users").child(uid).child("email").setValue(removeCharsFirebase(email))
            db.child("users").child(uid).child("first_name").setValue(removeCharsFirebase(fName))
            db.child("users").child(uid).child("last_name").setValue(removeCharsFirebase(lName))
            // Lowercased here as well, so the stored name matches the lowercase equalTo query in
            // checkUsername.
            db.child("users").child(uid).child("username").setValue(removeCharsFirebase(username.toLowerCase()))
            updateUsername = false
            this.username = username // the saved name is the one later checks compare with
            // United States profiles write zip, city and state; for other countries only "state"
            // is overwritten with the province, and stored zip and city are left as they were.
            if (country == "United States") {
                db.child("users").child(uid).child("zip").setValue(removeCharsFirebase(zip))
                db.child("users").child(uid).child("city").setValue(removeCharsFirebase(city))
                db.child("users").child(uid).child("state").setValue(removeCharsFirebase(state))
            } else {
                db.child("users").child(uid).child("state").setValue(removeCharsFirebase(zip))
            }
            runOnUiThread { showNoti("Your Profile was updated.", R.color.colorSuccess, this) }
            callback()
        }
    }

    /**
     * Checks a candidate name only when it differs from the loaded username or when no name was
     * loaded. Lengths from 5 to 15 inclusive pass on to the database query, so "abcd" (4) is
     * rejected with a notice, "abcde" (5) is queried, and an empty name fails with no notice.
     */
    internal fun checkUsername(u: String, callback: (Boolean) -> Unit) {
        println("Check Username")
        println(u)
        println(updateUsername)
        if (u != username || username == "") {
            val length = u.length
            var valid = true
            // While a new name that passed is being saved (updateUsername is true), later calls do
            // nothing and never invoke the callback.
            if (!updateUsername) {
                if (length == 0) {
                    valid = false
                    callback(valid)
                } else if (length < 5 || length > 15) {
                    valid = false
                    showNoti("Username minimum length is 5 and maximum length is 15.", R.color.colorError, this)
                    callback(valid)
                } else {
                    db = FirebaseDatabase.getInstance().reference
                    // Queries users whose stored username equals the lowercased candidate; any
                    // match at all means the name is taken. A read error is treated as invalid, so
                    // the save does not go ahead.
                    db.child("users").orderByChild("username").equalTo(u.toLowerCase()).addListenerForSingleValueEvent(object: ValueEventListener{
                        override fun onCancelled(error: DatabaseError) {
                            showNoti("Please try again.", R.color.colorError, this@UpdateProfileActivity)
                            valid = false
                            callback(valid)
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.childrenCount > 0) {
                                showNoti("This username is already in use.", R.color.colorError, this@UpdateProfileActivity)
                                valid = false
                                callback(valid)
                            } else {
                                callback(valid)
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * The update button starts the whole validate-and-save path; the back button just finishes
     * this activity without saving.
     */
    private fun btnHandler() {
        findViewById<Button>(R.id.updateBtn).setOnClickListener { updateUserInfo() }

        /* BACK BTN */
        findViewById<IconicsButton>(R.id.backBtn).setOnClickListener { finish() }
    }
}
