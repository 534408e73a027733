/*
 * Shows one static page, chosen by the "pageInfo" string extra, by putting a title and an HTML
 * body from string resources into the same two views. onCreate wires the back button once. onStart
 * reads the extra and fills the page each time the activity becomes visible, then sets the
 * full-screen layout flag.
 */
package com.cyreto.android3

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.widget.TextView
import com.mikepenz.iconics.view.IconicsButton
import org.sufficientlysecure.htmltextview.HtmlResImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

class PageActivity : AppCompatActivity() {

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_page)
        btnHandler()
    }

    override fun onStart() {
        super.onStart()
        // pick the page content from the intent extra
        val pageInfo: String = intent.getStringExtra("pageInfo")
        // The keys match those sent by MoreInfoActivity: howtoplay, rules, ourstory, privacy, faqs
        // and terms. Any other value matches no branch, and the views stay as the layout defines
        // them.
        when (pageInfo) {
            "howtoplay" -> {
                val title = findViewById<TextView>(R.id.pageTitleTxt)
                title.text = getString(R.string.howToPlayTitle)
                val ruleTxt = findViewById<HtmlTextView>(R.id.ruleText)
                // Only this page passes an HtmlResImageGetter, built on the same ruleText view, so
                // images referenced in its HTML can load from app resources.
                ruleTxt.setHtml(
                    resources.getString(R.string.howToPlayTxt),
                    HtmlResImageGetter(findViewById(R.id.ruleText))
                )
            }
            "rules" -> {
                val title = findViewById<TextView>(R.id.pageTitleTxt)
                title.text = getString(R.string.rulesTitle)
                val ruleTxt = findViewById<HtmlTextView>(R.id.ruleText)
                ruleTxt.setHtml(resources.getString(R.string.rulesTxt))
            }
            "ourstory" -> {
                val title = findViewById<TextView>(R.id.pageTitleTxt)
                title.text = getString(R.string.ourStoryTitle)
                val ruleTxt = findViewById<HtmlTextView>(R.id.ruleText)
                ruleTxt.setHtml(resources.getString(R.string.ourStoryTxt))
            }
            "privacy" -> {
                val title = findViewById<TextView>(R.id.pageTitleTxt)
                title.text = getString(R.string.privacyTitle)
                val ruleTxt = findViewById<HtmlTextView>(R.id.ruleText)
                ruleTxt.setHtml(resources.getString(R.string.privacyTxt))
            }
            "faqs" -> {
                val title = findViewById<TextView>(R.id.pageTitleTxt)
                title.text = getString(R.string.faqsTitle)
                val ruleTxt = findViewById<HtmlTextView>(R.id.ruleText)
                ruleTxt.setHtml(resources.getString(R.string.faqsTxt))
            }
            "terms" -> {
                val title = findViewById<TextView>(R.id.pageTitleTxt)
                title.text = getString(R.string.termsTitle)
                val ruleTxt = findViewById<HtmlTextView>(R.id.ruleText)
                ruleTxt.setHtml(resources.getString(R.string.termsTxt))
            }
        }
        // This runs in onStart after the content is set, so it is reapplied each time the page
        // returns to the foreground. It lets the window extend under the system bars and is only
        // set from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
    }

    /**
     * The back button only finishes this activity, returning to whichever screen started it.
     */
    private fun btnHandler() {
        val backBtn = findViewById<IconicsButton>(R.id.backBtn)
        backBtn.setOnClickListener { finish() }
    }

}
