/*
 * Robolectric tests cover the cash-out screens (PayPal through ClaimPrizeActivity, prepaid card
 * through MasterCardActivity) and MoreInfoActivity with its pages, help mail and links, all with
 * u1 signed in. Each test writes the users/u1 record with user or set, opens a screen with start,
 * and clicks with click. It then checks the "title: message" of the dialog that opened, the last
 * Alerter text, the started intents, and the records written under users/u1, payouts and
 * card_payouts. Payout records sit under an MMddyyyy day key, so the daily-limit tests pin the
 * default time zone with earlyDayKey; clear restores the zone and resets the top-level watched
 * flag.
 */
package com.cyreto.android3

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.tapadoo.alerter.Alerter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

/** Cash out (PayPal and prepaid card), more info and its pages, on the database stand-in. */
@RunWith(RobolectricTestRunner::class)
class InfoTest {
    /**
     * Every test starts with an empty database and u1 signed in.
     */
    @Before fun reset() {
        FirebaseAuth.resetForTest(); FirebaseDatabase.resetForTest()
        FirebaseAuth.getInstance().signInForTest("u1")
    }

    private val zone = TimeZone.getDefault()
    /**
     * watched is top-level and changes how the cash-out screen treats W9, so a test that sets it
     * must not leak into the next.
     */
    @After fun clear() { watched = "0"; TimeZone.setDefault(zone) }

    /**
     * setValue replaces the whole record, so fields from an earlier call are gone; the third call
     * in the first test drops country_code this way.
     */
    private fun user(vararg kv: Pair<String, Any>) = FirebaseDatabase.getInstance().reference.child("users/u1").setValue(mapOf(*kv))
    /**
     * A null value removes the path, as the $0.00 warning check uses.
     */
    private fun set(path: String, v: Any?) = FirebaseDatabase.getInstance().reference.child(path).setValue(v)
    private fun read(path: String) = FirebaseDatabase.readForTest(path)
    /**
     * settle(50) lets the screen's database reads land before the test looks at it.
     */
    private fun <T : Activity> start(c: Class<T>): T = Robolectric.buildActivity(c).setup().get().also { StandIn.settle(50) }
    /**
     * Returns "" when no dialog is open; a missing title or message view reads as "null" in the
     * text.
     */
    private fun popup(): String {
        val d = ShadowDialog.getLatestDialog() ?: return ""
        return d.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)?.text.toString() + ": " +
                d.findViewById<TextView>(android.R.id.message)?.text.toString()
    }
    /** Clicks and returns the popup shown for it. */
    private fun click(a: Activity, id: Int): String {
        // Clearing first means an empty result shows the click opened no dialog, as happens for
        // field checks reported through Alerter.
        ShadowDialog.reset()
        a.findViewById<View>(id).performClick()
        StandIn.settle(50)
        return popup()
    }
    /** The one day key under payouts or card_payouts, and that day's record of u1. */
    private fun payout(node: String): Map<*, *>? = (read(node) as Map<*, *>?)?.values?.single()?.let { (it as Map<*, *>)["u1"] as Map<*, *>? }
    /** Moves the default time zone back so that today is at most the 9th (a one-digit day); returns its key, MMddyyyy. */
    private fun earlyDayKey(): String {
        // The day of the month in UTC, from 1 to 31.
        val day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_MONTH)
        // The offset moves back (day - 9) days, or zero up to the 9th. On the 23rd it is 14 days,
        // 1209600000 ms, and even 22 days, 1900800000 ms, stays within the Int range
        // SimpleTimeZone takes.
        TimeZone.setDefault(SimpleTimeZone(-maxOf(day - 9, 0) * 86400000, "early"))
        // Formatted in the new default zone; the tests assert the screens' payout key matches it.
        return SimpleDateFormat("MMddyyyy", Locale.US).format(Date())
    }

    /**
     * Card cash-out shows only for the US and needs more than $5.00, while PayPal is offered
     * everywhere.
     */
    @Test fun cashOutOffersCardOnlyInUsAndFromFiveDollars() {
        user("country" to "Canada", "country_code" to "CA")
        var act = start(CashOutActivity::class.java)
        // With no current_winnings stored, the label reads $0.00.
        assertEquals("$0.00", act.findViewById<TextView>(R.id.earningLbl).text.toString())
        for (id in listOf(R.id.masterBtn, R.id.masterTextDesc, R.id.orLbl)) assertEquals(View.GONE, act.findViewById<View>(id).visibility)
        act.findViewById<View>(R.id.paypalBtn).performClick()
        assertEquals(ClaimPrizeActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)

        user("country" to "United States", "country_code" to "US", "current_winnings" to "3")
        act = start(CashOutActivity::class.java)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.masterBtn).visibility)
        // $3 is below the limit, so a notice opens and no screen starts.
        assertEquals("Notice: You must have more than $5.00 to cash out!.", click(act, R.id.masterBtn))
        assertNull(shadowOf(act).nextStartedActivity)

        // A country of "United States" without country_code still shows the card button.
        user("country" to "United States", "current_winnings" to "700")
        act = start(CashOutActivity::class.java)
        // The stored string is shown as it is: "$700", without decimals.
        assertEquals("$700", act.findViewById<TextView>(R.id.earningLbl).text.toString())
        act.findViewById<View>(R.id.masterBtn).performClick()
        assertEquals(MasterCardActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    /**
     * One PayPal claim is allowed per local day; the second is refused and changes nothing.
     */
    @Test fun paypalCashOutPaysOnceADay() {
        user("current_winnings" to "3", "yearly_winnings" to "10", "W9" to "0")
        val key = earlyDayKey()
        val act = start(ClaimPrizeActivity::class.java)
        assertEquals("$3", act.findViewById<TextView>(R.id.earningLbl).text.toString())
        act.findViewById<EditText>(R.id.paypalInput).setText("bob@example.com")
        assertEquals("Success!: Your money is on the way! Please allow up to 24 hours.", click(act, R.id.getPaidBtn))
        // The payout keeps the winnings as the string read from the record.
        assertEquals(mapOf("UID" to "u1", "winnings" to "3", "paypal_email" to "bob@example.com"), payout("payouts"))
        assertEquals(setOf(key), (read("payouts") as Map<*, *>).keys)
        // The winnings move into yearly_winnings, 10 + 3 = 13.0; current_winnings becomes "0.00",
        // W9 stays "0", and the email is saved to the record.
        assertEquals(listOf("0.00", "13.0", "0", "bob@example.com"),
                listOf("current_winnings", "yearly_winnings", "W9", "paypal_email").map { read("users/u1/$it") })
        assertEquals("$0.00", act.findViewById<TextView>(R.id.earningLbl).text.toString())
        val btn = act.findViewById<Button>(R.id.getPaidBtn)
        // After the claim the button is enabled again with its usual text.
        assertTrue(btn.isEnabled && btn.text.toString() == act.getString(R.string.getPaidBtn))

        set("users/u1/current_winnings", "4")
        // The day's key already holds u1, so a claim of $4 is refused.
        assertEquals("Error: You may only cash out one time per day.", click(act, R.id.getPaidBtn))
        assertEquals("3", payout("payouts")!!["winnings"])
        assertEquals("4", read("users/u1/current_winnings"))
    }

    @Test fun paypalEmailBalanceAndW9Rules() {
        user("current_winnings" to "0.00")
        val act = start(ClaimPrizeActivity::class.java)
        val email = act.findViewById<EditText>(R.id.paypalInput)
        // Empty and malformed emails open no dialog; the reason goes to Alerter instead.
        assertEquals("", click(act, R.id.getPaidBtn))
        assertEquals("Please enter your Paypal Email", Alerter.getLastText().toString())
        email.setText("bob@example")
        click(act, R.id.getPaidBtn)
        assertEquals("Please enter the Valid Paypal Email", Alerter.getLastText().toString())
        email.setText("bob@example.com")
        // A "0.00" balance is below the $5.00 limit.
        assertEquals("Warning: You must have more than $5.00 to cash out!", click(act, R.id.getPaidBtn))
        set("users/u1/current_winnings", null)
        // With current_winnings removed, the same warning names $0.00 instead.
        assertEquals("Warning: You must have more than $0.00 to cash out!", click(act, R.id.getPaidBtn))

        // $600 or more in the year asks for a W9 once, then waits for it.
        user("current_winnings" to "100", "yearly_winnings" to "550", "W9" to "0")
        // 550 + 100 = 650 is past the $600 line, so W9 is set to 1 and no payout is made.
        assertTrue(click(act, R.id.getPaidBtn).startsWith("Sending W9: Congratulations BIG WINNER!!"))
        assertEquals(1L, read("users/u1/W9"))
        assertTrue(click(act, R.id.getPaidBtn).startsWith("W9 Processing:"))
        watched = "1"
        // A watched user with an old W9 (3) is sent a new one (4) whatever the amount.
        user("current_winnings" to "3", "W9" to "3")
        assertTrue(click(act, R.id.getPaidBtn).startsWith("Sending W9:"))
        assertEquals(4L, read("users/u1/W9"))
        // Sending a W9 writes no payouts node at all.
        assertNull(read("payouts"))
        // A watched user with W9 "0" is paid.
        set("users/u1/W9", "0")
        assertTrue(click(act, R.id.getPaidBtn).startsWith("Success!:"))
        assertEquals("3", payout("payouts")!!["winnings"])
    }

    /**
     * The card form is filled from the record, and a claim writes the whole form and adds 100
     * bonus tickets, once per day.
     */
    @Test fun prepaidCardCashOutWritesFormAndBonusOnceADay() {
        user("current_winnings" to "20", "yearly_winnings" to "0", "rewardTickets" to 5, "email" to "b@example.com",
                "phone" to "+15551234567", "first_name" to "Bob", "last_name" to "Lee", "city" to "Austin", "state" to "TX", "zip" to "78701")
        val key = earlyDayKey()
        val act = start(MasterCardActivity::class.java)
        assertEquals("Bob", act.findViewById<EditText>(R.id.firstNameInput).text.toString())
        assertEquals("", click(act, R.id.updateBtn))
        // An empty address fails a field check reported through Alerter, with no dialog.
        assertEquals("Address is required.", Alerter.getLastText().toString())
        act.findViewById<EditText>(R.id.addressInput).setText("1 Main St")
        assertEquals("Success!: Your money is on the way! Please allow up to 7 to 14 business days.", click(act, R.id.updateBtn))
        // address2, left blank, is stored as "".
        assertEquals(mapOf("UID" to "u1", "winnings" to "20", "first_name" to "Bob", "last_name" to "Lee", "email" to "b@example.com",
                "phone" to "+15551234567", "address" to "1 Main St", "address2" to "", "city" to "Austin", "state" to "TX", "zip" to "78701"),
                payout("card_payouts"))
        assertEquals(setOf(key), (read("card_payouts") as Map<*, *>).keys)
        // Yearly winnings become 0 + 20 = 20.0 and tickets 5 + 100 = 105, while current_winnings
        // becomes "0.00".
        assertEquals(listOf("0.00", "20.0", 105L), listOf("current_winnings", "yearly_winnings", "rewardTickets").map { read("users/u1/$it") })
        assertEquals("$0.00", act.findViewById<TextView>(R.id.earningLbl).text.toString())
        assertEquals(act.getString(R.string.updateBtn), act.findViewById<Button>(R.id.updateBtn).text.toString())

        set("users/u1/current_winnings", "30")
        // A second claim on the same day is refused, and the $30 balance stays.
        assertEquals("Error: You may only cash out one time per day.", click(act, R.id.updateBtn))
        assertEquals("30", read("users/u1/current_winnings"))
    }

    /**
     * The card screen checks the balance when it opens: exactly $5 is not more than $5.00, so a
     * warning shows and the button is disabled.
     */
    @Test fun prepaidCardNeedsMoreThanFiveAndAW9Over600() {
        user("current_winnings" to "5", "first_name" to "Bob", "last_name" to "Lee", "city" to "Austin", "state" to "TX", "zip" to "78701")
        var act = start(MasterCardActivity::class.java)
        assertEquals("Warning: You must have more than $5.00 to cash out!", popup())
        assertEquals(false, act.findViewById<Button>(R.id.updateBtn).isEnabled)

        user("current_winnings" to "700", "first_name" to "Bob", "last_name" to "Lee", "city" to "Austin", "state" to "TX", "zip" to "78701")
        act = start(MasterCardActivity::class.java)
        act.findViewById<EditText>(R.id.addressInput).setText("1 Main St")
        // $700 alone, with no yearly_winnings stored, is over $600, so a W9 is requested and no
        // card payout is written.
        assertTrue(click(act, R.id.updateBtn).startsWith("Sending W9:"))
        assertEquals(1L, read("users/u1/W9"))
        assertNull(read("card_payouts"))
    }

    @Test fun moreInfoOpensEachPageHelpMailAndLinks() {
        // appVersion is top-level and is shown as it is.
        appVersion = "3.01"
        user("first_name" to "Ann", "username" to "bob")
        val act = start(MoreInfoActivity::class.java)
        assertEquals("3.01", act.findViewById<TextView>(R.id.versionLbl).text.toString())
        val pages = listOf(Triple(R.id.rulesBtn, "rules", R.string.rulesTitle), Triple(R.id.ourStoryBtn, "ourstory", R.string.ourStoryTitle),
                Triple(R.id.howToPlayBtn, "howtoplay", R.string.howToPlayTitle), Triple(R.id.faqsBtn, "faqs", R.string.faqsTitle),
                Triple(R.id.termsBtn, "terms", R.string.termsTitle), Triple(R.id.privacyBtn, "privacy", R.string.privacyTitle))
        // Each PageActivity is built from the started intent and shows the matching title and
        // text.
        for ((btn, info, title) in pages) {
            act.findViewById<View>(btn).performClick()
            val intent = shadowOf(act).nextStartedActivity
            assertEquals(info, intent.getStringExtra("pageInfo"))
            val page = Robolectric.buildActivity(PageActivity::class.java, intent).setup().get()
            assertEquals(act.getString(title), page.findViewById<TextView>(R.id.pageTitleTxt).text.toString())
            assertTrue(page.findViewById<TextView>(R.id.ruleText).text.toString().contains("This page"))
        }

        act.findViewById<View>(R.id.helpBtn).performClick()
        StandIn.settle(50)
        val chooser = shadowOf(act).nextStartedActivity
        // The chooser wraps the mail intent in EXTRA_INTENT.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("support@quizapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body carries the username, the first name, and the uid labelled Code.
        assertTrue(text, text.contains("Username: bob") && text.contains("Name: Ann") && text.contains("Code: u1"))

        val links = mapOf(R.id.fbBtn to "https://www.facebook.com/quizapp", R.id.twBtn to "https://www.twitter.com/quizapp",
                R.id.inBtn to "https://www.instagram.com/quizapp/", R.id.rateUsBtn to "market://details?id=${act.packageName}")
        for ((btn, url) in links) {
            act.findViewById<View>(btn).performClick()
            assertEquals(url, shadowOf(act).nextStartedActivity.dataString)
        }
        // No store app: the store's web page opens in a browser.
        val web = "https://play.google.com/store/apps/details?id=${act.packageName}"
        // With checkActivities on, a start with no matching activity fails. Only the store web
        // page is given a handler, so rateUsBtn falls back to it.
        shadowOf(act.application).checkActivities(true)
        shadowOf(act.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        act.findViewById<View>(R.id.rateUsBtn).performClick()
        assertEquals(web, shadowOf(act).nextStartedActivity.dataString)
    }
}
