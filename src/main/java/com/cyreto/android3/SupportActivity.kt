/*
 * A support form where the user enters an e-mail address and a subject, and Send passes them to an
 * e-mail app through a chooser. onCreate sets the keyboard types and the e-mail input filter,
 * onStart wires the Send and Back buttons, and sendSubmit reads the current field text when Send
 * is clicked.
 */
package com.cyreto.android3

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import com.mikepenz.iconics.view.IconicsButton
import com.cyreto.android3.helpers.CyreToHelper

class SupportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below. Those calls give the e-mail
        // field an e-mail keyboard and SupportEmailFilter, and the subject field a name-style
        // keyboard.
        setContentView(R.layout.activity_support)
        (findViewById<EditText>(R.id.emailInput)).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        (findViewById<EditText>(R.id.subjectInput)).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        (findViewById<EditText>(R.id.emailInput)).filters = arrayOf(SupportEmailFilter)
    }

    /**
     * Listeners are attached on every start, so they are set again after the activity returns.
     * Setting a click listener replaces the old one, so clicks never run twice.
     */
    override fun onStart() {
        super.onStart()
        btnHandler()
    }

    private fun btnHandler() {
        findViewById<Button>(R.id.sendBtn).setOnClickListener {
            sendSubmit()
        }

        findViewById<IconicsButton>(R.id.backBtn).setOnClickListener {
            finish()
        }
    }

    fun sendSubmit() {
        // As MoreInfoActivity's help: the "mailto:" selector limits the handlers to e-mail apps,
        // the ACTION_SEND intent carries the support address, the subject and the entered address.
        val selectorIntent = Intent(Intent.ACTION_SENDTO)
        selectorIntent.data = Uri.parse("mailto:")
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.selector = selectorIntent
        // EXTRA_EMAIL takes a String array of recipients. The body holds only the address the user
        // typed, after an "Email: " prefix.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@quizapp.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, (findViewById<EditText>(R.id.subjectInput)).text.toString())
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Email: " + (findViewById<EditText>(R.id.emailInput)).text.toString())
        // If starting the chooser throws ActivityNotFoundException, the user gets an error notice
        // with the support address instead of a crash.
        try {
            startActivity(Intent.createChooser(emailIntent, "Support"))
        } catch (ex: android.content.ActivityNotFoundException) {
            CyreToHelper.showNoti("Error. Please contact us directly at support@quizapp.example", R.color.colorError, this)
        }
    }

}
