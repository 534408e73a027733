/*
 * Collects a phone number through a country code picker bound to a filtered text field, then
 * passes it to a verification screen. In onStart, a signed-in Firebase user is sent to the home
 * screen; otherwise the continue button gets its click handler. The handler therefore exists only
 * after onStart finds no user. On click, a number the picker accepts as valid is sent on with the
 * country name, country code and a state code as intent extras, and an invalid one shows an error
 * notice.
 */
package com.cyreto.android3

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import com.google.firebase.auth.FirebaseAuth
import com.hbb20.CountryCodePicker
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.cyreto.android3.helpers.CyreToHelper

import ru.ztrap.iconics.kt.setIconicsFactory

class SignUpByPhoneActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and setContentView, so the factory is in place before any
        // layout is inflated.
        layoutInflater.setIconicsFactory(delegate)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up_by_phone)

        // Setting Logo:
        val logoIconImg = findViewById<ImageView>(R.id.logoImg)
        logoIconImg.setImageDrawable(IconicsDrawable(this)
            .icon(FontAwesome.Icon.faw_globe)
            .color(Color.WHITE)
            .sizeDp(24))

        // Phone Number Input:
        val ccp = findViewById<CountryCodePicker>(R.id.ccp)
        val editText_carrierNumber = findViewById<EditText>(R.id.editText_carrierNumber)
        editText_carrierNumber.requestFocus()
        val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText_carrierNumber, InputMethodManager.SHOW_IMPLICIT)
        // Binding the field lets the picker read and format what is typed there, which
        // isValidFullNumber and fullNumber depend on later.
        ccp.registerCarrierNumberEditText(editText_carrierNumber)
        ccp.setNumberAutoFormattingEnabled(true)
        ccp.setAutoDetectedCountry(true)

        // Only digits, dashes and spaces are let through
        val digitsInputFilter : InputFilter = object : InputFilter {
            // Returning null keeps the typed text unchanged. Otherwise only digits, dashes and
            // spaces survive, so pasting "(555) 12" becomes "555 12".
            override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
                val delimiter : Array<String> = arrayOf("-", " ")
                var keepOriginal = true
                val sb = StringBuilder(end - start)
                for (i in start until end) {
                    val c = source[i]
                    if (Character.isDigit(c) || delimiter.contains(source[i].toString())) {
                        sb.append(c)
                    } else {
                        keepOriginal = false
                    }
                }
                if (keepOriginal) {
                    return null
                } else {
                    // For styled input, spans are copied onto the shortened text from a source
                    // range as long as the kept characters.
                    if (source is Spanned) {
                        val sp = SpannableString(sb)
                        TextUtils.copySpansFrom(
                            source, start, start + sb.length, null, sp, 0
                        )
                        return sp
                    } else {
                        return sb
                    }
                }
            }
        }
        // Replaces any filters the layout set on this field with this one filter.
        editText_carrierNumber.setFilters(arrayOf<InputFilter>(digitsInputFilter))

    }

    override fun onStart() {
        super.onStart()
        // FirebaseAuth Instance
        val firebaseAuth : FirebaseAuth = FirebaseAuth.getInstance()
        if(firebaseAuth.currentUser != null){
            startActivity(Intent(this, HomeActivity::class.java))
        }else{
            // Runs on every start with no user, and each call replaces the button's earlier click
            // listener.
            btnListeners()
        }
    }

    private fun btnListeners() {
        val continueBtn = findViewById<Button>(R.id.continueBtn)
        continueBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // The click already runs on the main thread, so these blocks run at once, in
                // order.
                runOnUiThread {
                    continueBtn.setEnabled(false)
                    continueBtn.text = getString(R.string.loadingBtn)
                }
                val ccp = findViewById<CountryCodePicker>(R.id.ccp)
                if(ccp.isValidFullNumber){
                    runOnUiThread {
                        continueBtn.setEnabled(true)
                        continueBtn.text = getString(R.string.continueBtn)
                    }
                    System.out.println("Area Code")
                    // SignUpVerificationActivity (passing phone number):
                    val intent : Intent = Intent(this@SignUpByPhoneActivity, SignUpVerificationActivity::class.java)


                    var stateCode : String = ""
                    if(ccp.selectedCountryNameCode == "US"){
                        // The picker's fullNumber has no plus, so for the US it starts with the
                        // country code 1. For "14155550123", characters 1 to 3 give "415", and the
                        // code looks up a string resource named "us415". If no such resource
                        // exists, it falls back to "CA".
                        val areaNumber = ccp.fullNumber.subSequence(1,4).toString()
                        val stateCodeId = resources.getIdentifier("us$areaNumber", "string", packageName)
                        if(stateCodeId != 0){
                            stateCode = resources.getString(stateCodeId)
                        }else{
                            stateCode = "CA"
                        }

                    }

                    // The number keeps its leading plus here; the stateCode extra stays empty for
                    // countries other than the US.
                    intent.putExtra("phoneNum", ccp.fullNumberWithPlus)
                    intent.putExtra("country", ccp.selectedCountryName)
                    intent.putExtra("countryCode", ccp.selectedCountryNameCode)
                    intent.putExtra("stateCode", stateCode)

                    startActivity(intent)
                }else{
                    runOnUiThread {
                        continueBtn.setEnabled(true)
                        continueBtn.text = getString(R.string.continueBtn)
                    }
                    // The button is restored first, so the user can edit the number and try again.
                    CyreToHelper.showNoti("Invalid Number", R.color.colorError, this@SignUpByPhoneActivity)
                }
            }
        })
    }


}
