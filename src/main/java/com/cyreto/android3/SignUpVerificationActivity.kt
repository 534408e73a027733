/*
 * Verifies a phone number with a Firebase SMS code, signs the user in, and sends them on to the
 * username screen if they are new or to the home screen if not. onCreate reads the phone details
 * from the intent and starts verification. onCodeSent stores the verification ID, which the
 * Continue button pairs with the typed code to build a credential for sign-in. After sign-in, the
 * users/<uid> node in the Realtime Database decides the route, and a new user gets their record
 * written there. The Continue button is disabled while work runs, and each failure path turns it
 * back on.
 */
package com.cyreto.android3

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsButton
import com.cyreto.android3.helpers.CyreToHelper

import java.util.concurrent.TimeUnit

class SignUpVerificationActivity : AppCompatActivity() {

    /**
     * Set when the activity is constructed; calls go through safe-call operators because the type
     * is nullable.
     */
    private val mAuth: FirebaseAuth? = FirebaseAuth.getInstance()

    /**
     * Assigned in startPhoneNumberVerification just before verifyPhoneNumber receives it.
     */
    lateinit var mCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    var phoneNum = ""
    var country: String = ""
    var countryCode: String = ""
    /**
     * Stays empty until onCodeSent runs; the Continue handler treats empty as "no code sent yet".
     */
    var mVerificationId: String = ""
    /**
     * Assigned only after a successful sign-in, just before the user lookup.
     */
    lateinit var db: DatabaseReference
    private lateinit var mAnalytic: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up_verification)

        mAnalytic = FirebaseAnalytics.getInstance(this)

        val logoImg = findViewById<ImageView>(R.id.logoImg)
        logoImg.setImageDrawable(
                IconicsDrawable(this).icon(FontAwesome.Icon.faw_check_circle)
                        .color(Color.WHITE)
                        .sizeDp(24)
        )

        // Runs before the signed-in check, so both buttons get their listeners even when the
        // activity immediately opens the home screen.
        btnListener()

        //Check if user exists
        var auth = FirebaseAuth.getInstance()
        // A user who is already signed in skips verification: the method returns before the intent
        // extras are read, so no SMS is requested.
        if (auth.currentUser != null) {
            goToHome()
            return
        }

        // Puts the cursor in the code field and asks for the soft keyboard so the user can type
        // the code at once.
        val veriEt = findViewById<TextView>(R.id.codeText)
        veriEt.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(veriEt, InputMethodManager.SHOW_IMPLICIT)


        //Check intent
        phoneNum = intent.getStringExtra("phoneNum")
        country = intent.getStringExtra("country")
        countryCode = intent.getStringExtra("countryCode")
        // stateCode is declared further down; it is written to the database only when countryCode
        // is "US".
        stateCode = intent.getStringExtra("stateCode")

        println("Start verify the phone number")
        // PHONE NUMBER VERIFICATION
        if (phoneNum != "" && country != "" && countryCode != "") {
            // Needs phoneNum, country and countryCode all non-empty; stateCode is not checked.
            startPhoneNumberVerification(phoneNum)
        } else {
            CyreToHelper.showNoti("Invalid Number", R.color.colorError, this)
        }

    }

    /**
     * Assigning filters replaces the field's filter array, so the digit filter is the only filter
     * on the field after each start.
     */
    override fun onStart() {
        super.onStart()

        // Keeps only the digits of the typed text
        val FILTER: InputFilter = InputFilter { source, start, end, dest, dstart, dend ->
            var keepOriginal = true
            // Sized to the inserted range, since at most every character is kept.
            val sb = StringBuilder(end - start)
            for (i in start until end) {
                val c = source[i]
                if (Character.isDigit(c)) sb.append(c) else keepOriginal = false
            }
            // Returning null tells the framework to accept the input unchanged; otherwise the
            // digits-only text replaces it. Pasting "12a3" gives "123".
            if (keepOriginal) null else {
                if (source is Spanned) {
                    val sp = SpannableString(sb)
                    // Copies the source's spans over the first sb.length positions of the inserted
                    // range onto the filtered text.
                    TextUtils.copySpansFrom(
                            source, start, start + sb.length, null, sp, 0
                    )
                    sp
                } else {
                    sb
                }
            }
        }

        val codeEt = findViewById<EditText>(R.id.codeText)
        // Only limits which characters are allowed; the field's length is not limited here.
        codeEt.filters = arrayOf(FILTER)

    }

    var stateCode = ""

    var code = ""

    private fun btnListener() {
        val continueBtn = findViewById<Button>(R.id.continueBtn)
        // The button shows its loading label first, and every branch that does not reach sign-in
        // restores the label and enables the button again.
        continueBtn.setOnClickListener {
            runOnUiThread {
                findViewById<Button>(R.id.continueBtn).isEnabled = false
                findViewById<Button>(R.id.continueBtn).setText(getString(R.string.loadingBtn))
            }

            val codeEt = findViewById<EditText>(R.id.codeText)
            code = codeEt.text.toString()

            // "12345" is rejected; six or more digits go on to Firebase, which judges the code.
            if (code == "" || code.length < 6) {
                CyreToHelper.showNoti("Please enter the valid code.", R.color.colorError, this)
                runOnUiThread {
                    findViewById<Button>(R.id.continueBtn).isEnabled = true
                    findViewById<Button>(R.id.continueBtn).setText(getString(R.string.continueBtn))
                }
            } else if (mVerificationId != "") {
                // Pairs the typed code with the stored verification ID; Firebase checks the pair
                // during sign-in.
                val credential = PhoneAuthProvider.getCredential(mVerificationId, code)
                signInWithPhoneAuthCredential(credential)
            } else {
                CyreToHelper.showNoti("Please enter the valid code.", R.color.colorError, this)
                runOnUiThread {
                    findViewById<Button>(R.id.continueBtn).isEnabled = true
                    findViewById<Button>(R.id.continueBtn).setText(getString(R.string.continueBtn))
                }
            }
        }

        val backBtn = findViewById<IconicsButton>(R.id.backBtn)
        backBtn.setOnClickListener {
            finish()
        }
    }

    private fun startPhoneNumberVerification(phoneNumber: String) {
        println("Start verify: $phoneNumber")
        // A new callback object is built on each call and kept in mCallbacks.
        mCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            // The automatically retrieved credential is only logged, so the user still has to type
            // the code and press Continue.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                println("onVerificationCompleted:$credential")
            }

            // Only these two exception types show a message to the user; other failures are only
            // logged.
            override fun onVerificationFailed(e: FirebaseException) {
                println("onVerificationFailed")

                if (e is FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                    println("Invalid phone number.")
                    CyreToHelper.showNoti("Invalid Phone Number.", R.color.colorError, this@SignUpVerificationActivity)
                } else if (e is FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    println("Quota exceeded.")
                    CyreToHelper.showNoti("Quota Exceeded.", R.color.colorError, this@SignUpVerificationActivity)
                }
            }

            override fun onCodeSent(verificationId: String?,
                                    token: PhoneAuthProvider.ForceResendingToken?) {

                // The verification ID is kept so the entered code can be turned into a credential
                println("CODE WAS SENT")
                // The !! throws if Firebase passes a null ID.
                mVerificationId = verificationId!!


            }

            // Only logs the event; mVerificationId is left as it was set.
            override fun onCodeAutoRetrievalTimeOut(verificationId: String?) {
                super.onCodeAutoRetrievalTimeOut(verificationId)
                println("CODE TIME OUT")

            }
        }// OnVerificationStateChangedCallbacks

        println("CHECK FIREBASE")
        // The 60-second value is the timeout for automatic code retrieval, and passing the
        // activity ties the callbacks to its lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                this,
                mCallbacks
        )
    }

    /**
     * Passing the activity to addOnCompleteListener runs the listener on the main thread and
     * detaches it when the activity stops.
     */
    internal fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        mAuth?.signInWithCredential(credential)?.addOnCompleteListener(this,
                OnCompleteListener<AuthResult> { task ->
                    if (task.isSuccessful) {
                        val userData = HashMap<String, String>()

                        // The result is read only after isSuccessful, and the !! asserts it is
                        // present.
                        val user = task.result!!.user
                        //Check if this user is new or old
                        var uid = user.uid

                        val database = FirebaseDatabase.getInstance()
                        db = database.reference

                        //Check if user information stored in our database
                        db.child("users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                            // A single read of users/<uid>; a missing node gives a snapshot with
                            // no children.
                            override fun onDataChange(snapshot: DataSnapshot) {
                                //Get all user's info on database
                                val snapList = snapshot.children
                                // Flattens each direct child into a key-to-string map; nested
                                // values become their toString form.
                                for (snap in snapList.toMutableList()) {
                                    userData.put(snap.key.toString(), snap.value.toString())
                                }
                                // The presence of phoneNumber alone decides between a new and a
                                // returning user, so a record without that field is written over
                                // as new.
                                if (userData["phoneNumber"] == null) {
                                    // Save the data to Google Analystics
                                    mAnalytic.logEvent("NewUserCreated", CyreToHelper.bundleInfo())

                                    // Create a new user
                                    db.child("users").child(uid).child("phoneNumber").setValue(phoneNum)
                                    // Each field is written by its own setValue call rather than
                                    // as one update.
                                    db.child("users").child(uid).child("country").setValue(country)
                                    db.child("users").child(uid).child("country_code").setValue(countryCode)
                                    // The comparison is exact and case-sensitive.
                                    if (countryCode == "US") {
                                        db.child("users").child(uid).child("state").setValue(stateCode)
                                    }
                                    db.child("users").child(uid).child("photo").setValue("http://")
                                    db.child("users").child(uid).child("activeSkips").setValue(1)

                                    // Opens the next screen right after the writes are issued,
                                    // without waiting for any of them to complete.
                                    goToUsername()


                                } else {
                                    // Save the data to Google Analystics
                                    mAnalytic.logEvent("UserSignedIn", CyreToHelper.bundleInfo())

                                    goToHome()
                                }
                            }

                            // The button was left in its loading state while the read was pending,
                            // so it is restored here.
                            override fun onCancelled(error: DatabaseError) {
                                CyreToHelper.showNoti(getString(R.string.somethingWrongTryAgain), R.color.colorError, this@SignUpVerificationActivity)
                                runOnUiThread {
                                    findViewById<Button>(R.id.continueBtn).isEnabled = true
                                    findViewById<Button>(R.id.continueBtn).setText(getString(R.string.continueBtn))
                                }
                            }
                        })

                    } else {
                        // Sign in failed, display a message and update the UI
                        if (task.exception is FirebaseAuthInvalidCredentialsException) {
                            // The verification code entered was invalid
                            CyreToHelper.showNoti("Invalid Code was entered.", R.color.colorError, this@SignUpVerificationActivity)
                        }
                        // The button is restored on any sign-in failure, but a message is shown
                        // only for an invalid code.
                        runOnUiThread {
                            findViewById<Button>(R.id.continueBtn).isEnabled = true
                            findViewById<Button>(R.id.continueBtn).setText(getString(R.string.continueBtn))
                        }
                    }
                })
    }

    /**
     * Starts the home screen without finishing this activity.
     */
    internal fun goToHome() {
        val homeView = Intent(this, HomeActivity::class.java)
        startActivity(homeView)
    }

    /**
     * Starts the username screen without finishing this activity.
     */
    internal fun goToUsername() {
        val usernameView = Intent(this, UsernameActivity::class.java)
        startActivity(usernameView)
    }


}
