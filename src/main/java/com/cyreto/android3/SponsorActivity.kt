package com.cyreto.android3

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the sponsor's page, whose address Home passes in the "sponsorURL" extra.
 */
class SponsorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sponsor)

        val sponsorWeb = findViewById<WebView>(R.id.sponsorWeb)
        sponsorWeb.settings.javaScriptEnabled = true
        // Links open inside this screen rather than in a browser.
        sponsorWeb.webViewClient = WebViewClient()
        sponsorWeb.loadUrl(intent.getStringExtra("sponsorURL") ?: "")
    }
}
