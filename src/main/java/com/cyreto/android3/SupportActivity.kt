package com.cyreto.android3

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import com.mikepenz.iconics.view.IconicsButton

class SupportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)
        (findViewById<EditText>(R.id.emailInput)).inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        (findViewById<EditText>(R.id.subjectInput)).inputType = InputType.TYPE_TEXT_VARIATION_PERSON_NAME
        val filter = SupportEmailFilter
        (findViewById<EditText>(R.id.emailInput)).filters = arrayOf(filter)
    }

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

    }

}
