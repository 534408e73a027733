/*
 * Robolectric tests drive HomeActivity through its lifecycle with a signed-in uid1, a users/uid1
 * record in the Firebase database, and a StandIn server whose "/homepage" path answers the
 * "homepage" and "verify_receipt" requests. The home helper sets up those three, builds the
 * activity, lets a test hook run between create and start, and waits until the reply has filled
 * the screen. game builds that reply, and each test overrides single keys. Top-level flags such as
 * wonGame and subLevel are shared with the activity, so reset clears them before each test; close
 * tears down the activity and StandIn and restores the default time zone. Assertions read views,
 * started intents, dialogs, Alerter text, shared preferences and database paths.
 */
package com.cyreto.android3

import android.content.Context
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.batch.android.Batch
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.tapadoo.alerter.Alerter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

/**
 * Each test gets a fresh activity through home, and at most one is open at a time, held in
 * controller.
 */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Null when no home is open; closeHome walks it through pause, stop and destroy and then drops
     * it.
     */
    private var controller: ActivityController<HomeActivity>? = null
    /**
     * Read once per test instance so close can restore any zone a test sets.
     */
    private val zone = TimeZone.getDefault()

    // A homepage reply as the server sends it; tests override keys.
    private fun game(vararg extra: Pair<String, Any>) = JSONObject(mapOf<String, Any>(
        "show_time" to "8:15 PM CT", "prize" to "500", "time_to_start" to 3723000, "game_state" to "closed",
        "sponsor_page" to "https://sponsor.test/page", "is_store" to "1", "is_sngl" to "1", "is_calendar" to "0",
        "is_timer" to "1", "streak" to "3", "quiz_id" to "q1", "android_version" to "1", "ticket_limit" to "50",
        "is_ticket_limit" to "1", "past_earnings" to "12.5") + extra)

    /**
     * wonGame, wonTicket, wonAmount, ticketGame and subLevel are top-level and outlive a test, so
     * they are cleared here before the activity reads them.
     */
    @Before fun reset() {
        FirebaseAuth.resetForTest(); FirebaseDatabase.resetForTest(); FirebaseAnalytics.events.clear()
        wonGame = false; wonTicket = false; wonAmount = ""; ticketGame = false; subLevel = ""
        // After this, dialog() sees only dialogs opened in this test.
        ShadowDialog.reset()
    }

    /**
     * Safe to call with nothing open; gameBlockedInIndia calls it between loop passes so each pass
     * builds a new activity.
     */
    private fun closeHome() {
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    /**
     * The activity is destroyed before StandIn stops, and then the zone saved in zone is restored.
     */
    @After fun close() {
        closeHome()
        StandIn.stop()
        TimeZone.setDefault(zone)
    }

    /** Home for a signed-in uid1 with this users/uid1 record, the server answering "homepage" with [reply]. */
    private fun home(user: Map<String, Any>?, reply: JSONObject = game(), subscription: String = "gold",
                     wait: Boolean = true, before: (HomeActivity) -> Unit = {}): HomeActivity {
        // The acks map pairs each request name with the JSON the server answers it with;
        // subscription becomes the receipt check's answer, which the first test reads back through
        // subLevel.
        StandIn.start(JSONObject().put("/homepage", JSONObject().put("acks", JSONObject()
            .put("homepage", reply).put("verify_receipt", JSONObject().put("subscription", subscription)))))
        // Sign-in and the record come before create so the activity's first read finds uid1 and
        // its data.
        FirebaseAuth.getInstance().signInForTest("uid1")
        // A null user leaves users/uid1 empty, as receiptTiers uses.
        if (user != null) FirebaseDatabase.getInstance().reference.child("users/uid1").setValue(user)
        val c = Robolectric.buildActivity(HomeActivity::class.java).create()
        controller = c
        // The hook runs after create but before start, which is where gameBlockedInIndia sets the
        // telephony countries.
        before(c.get())
        c.start().postCreate(null).resume().visible()
        // The reply's UI update is posted after every value is set
        if (wait) StandIn.waitFor { c.get().getDataReady && c.get().text(R.id.prizeTxt) != "" }
        return c.get()
    }

    /**
     * With game(), these fields give the labels the first test checks: 7 tickets, 2 skips and
     * "$4.50" earned. A non-empty username keeps infoRequiredBtn hidden.
     */
    private val bob = mapOf<String, Any>("username" to "bob", "rewardTickets" to 7, "activeSkips" to 2,
        "current_winnings" to "4.50", "photo" to "")

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun HomeActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Null when no dialog has opened since the last ShadowDialog.reset.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun AlertDialog.title() = findViewById<TextView>(R.id.alertTitle)!!.text.toString()
    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next start and
     * returns null once none is left; tests that must keep the intent peek instead.
     */
    private fun HomeActivity.started() = shadowOf(this).nextStartedActivity?.component?.className
    /** Taps a dialog button; the support dialog hands the tap on through the main looper. */
    private fun AlertDialog.tap(which: Int) {
        getButton(which).performClick()
        StandIn.advance(0)
    }

    /**
     * Checks every value the first reply and record produce, plus the side writes to the database,
     * to Batch and to the receipt check.
     */
    @Test fun homeLoadsUserRecordAndGameInfo() {
        // With the zone set to New York, "8:15 PM CT" is shown an hour later as 9:15 PM Eastern.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        val settings = org.robolectric.RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.cyreto.android.gameData", Context.MODE_PRIVATE)
        // A stored paid flag and receipt make the activity send the receipt; its orderId is looked
        // for in the verify_receipt request below.
        settings.edit().putString("isSub", "1").putString("subReceipt", "rcpt {\"orderId\":\"GPA.1\"}").commit()
        val a = home(bob)
        // time_to_start 3723000 ms is 3723 s, which is 1 h 2 min 3 s, shown as 01:02:03. The regex
        // lets the countdown tick down to 01:02:00 before the check runs.
        StandIn.waitFor { a.text(R.id.timerBtn).matches(Regex("01:02:0[0-3]")) && a.text(R.id.prizeTxt) == "$500" }
        assertEquals("7", a.text(R.id.topTicketsLbl))
        assertEquals("2", a.text(R.id.skipLbl))
        assertEquals("$4.50", a.text(R.id.earnedTxt))
        assertEquals("3", a.text(R.id.topStreakLbl))
        assertTrue(a.text(R.id.nextGameTxt).startsWith("NEXT GAME \n9:15 PM E"))
        // is_store "1" shows the store button and is_calendar "0" hides the calendar.
        assertTrue(a.shown(R.id.storeBtn) && a.shown(R.id.earningBtn) && a.shown(R.id.joinBtn))
        assertFalse(a.shown(R.id.calendarBtn) || a.shown(R.id.infoRequiredBtn))
        // ticket_limit "50", is_ticket_limit "1" and past_earnings "12.5" arrive as strings and
        // are read as numbers into top-level values.
        assertEquals(50, tickLimit); assertEquals(1, isTicketLimit); assertEquals(12.5, yourEarning, 0.0)
        assertEquals("uid1", StandIn.server.queries("/homepage")[0]["uid"])
        assertEquals("uid1", Batch.User.getIdentifier())
        // The visit is recorded under the reply's quiz_id, q1.
        assertEquals("uid1", FirebaseDatabase.readForTest("homePageUsers/q1/uid1/uid"))
        // The FCM token is written after the screen is ready, so the test waits for it.
        StandIn.waitFor { FirebaseDatabase.readForTest("users/uid1/FCMToken") != "" }
        assertNotNull(FirebaseDatabase.readForTest("users/uid1/UUID"))
        // "gold" is the default subscription that the verify_receipt ack returns.
        StandIn.waitFor { subLevel == "gold" }
        assertTrue(StandIn.server.received("/homepage", "verify_receipt")[0].contains("GPA.1"))
        assertEquals("1", settings.getString("isSub", ""))
    }

    /**
     * 90061000 ms is 90061 s: one day of 86400 s plus 3661 s, shown as "1Day 01:01:01". The regex
     * allows one tick.
     */
    @Test fun countdownShowsDaysAndTapToPlay() {
        val a = home(bob, game("time_to_start" to 90061000))
        StandIn.waitFor { a.text(R.id.timerBtn).matches(Regex("1Day 01:01:0[01]")) }
        // Restarts the countdown with 120000 ms; the button then shows the tap-to-play text.
        a.startTimer(120000)
        StandIn.waitFor { a.text(R.id.timerBtn) == a.getString(R.string.tapToPlayBtn) }
    }

    @Test fun gameOpeningPullsUserIntoGame() {
        val a = home(bob)
        // A pushed update that moves to pre_game with no time left takes the user into the game
        // without a tap.
        StandIn.server.emit("/homepage", "homepage_update", game("game_state" to "pre_game", "time_to_start" to 0))
        // Peeks rather than pops, so started() below still finds the intent.
        StandIn.waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(GameActivity::class.java.name, a.started())
        // Entering at pre_game is not a late join, and a start time is saved in the gameData
        // preferences.
        assertFalse(didJoinLate)
        assertTrue(a.getSharedPreferences("com.cyreto.android.gameData", 0).getLong("joinGameTime", 0) > 0)
    }

    /**
     * While the game is closed, a tap only shows the early-join Alerter; once the state is "game",
     * a tap starts GameActivity as a late join.
     */
    @Test fun joinButtonFollowsGameState() {
        val a = home(bob)
        val join = a.findViewById<Button>(R.id.joinBtn)
        join.performClick()
        StandIn.waitFor { Alerter.getLastText() == a.getString(R.string.earlyJoinTxt) }
        assertNull(a.started())

        // The countdown is cancelled and the fields are set directly, so the second tap sees a
        // running game with the button enabled.
        a.timer.cancel()
        a.disableJoinBtn = false
        a.gameState = "game"
        join.performClick()
        // The label changes at once, before the game screen starts.
        assertEquals("Loading...", join.text.toString())
        StandIn.waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(GameActivity::class.java.name, a.started())
        assertTrue(didJoinLate)
        StandIn.waitFor { join.text.isEmpty() } // 5 s after a tap the text is cleared; the hint keeps the word
        assertEquals("Join", join.hint.toString())
    }

    /**
     * A record without a username shows infoRequiredBtn and blocks joining with a dialog.
     */
    @Test fun usernameRequiredDialogOpensUsernameScreen() {
        val a = home(mapOf("rewardTickets" to 1))
        assertTrue(a.shown(R.id.infoRequiredBtn))
        a.findViewById<Button>(R.id.joinBtn).performClick()
        assertEquals("Please update your username to play!", dialog()!!.message())
        // Cleared so dialog() below returns the dialog from infoRequiredBtn, not the join one.
        ShadowDialog.reset()
        a.findViewById<Button>(R.id.infoRequiredBtn).performClick()
        dialog()!!.tap(AlertDialog.BUTTON_POSITIVE)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(UsernameActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra("homepage_username_required", 0))
    }

    @Test fun earnTicketsDialogChoices() {
        // is_sngl_enabled and is_srvy_enabled are both "1", so the earn dialog offers both survey
        // and single play.
        val a = home(bob, game("is_sngl_enabled" to "1", "is_srvy_enabled" to "1"))
        val choices = listOf(AlertDialog.BUTTON_POSITIVE to SurveyActivity::class.java.name,
            AlertDialog.BUTTON_NEGATIVE to SinglePlayActivity::class.java.name)
        // The dialog is reopened for each choice: positive opens the survey and negative opens
        // single play.
        for ((button, screen) in choices) {
            a.findViewById<Button>(R.id.earningBtn).performClick()
            assertEquals("Earn Extra Tickets!", dialog()!!.title())
            dialog()!!.tap(button)
            assertEquals(screen, a.started())
        }
        a.findViewById<Button>(R.id.earningBtn).performClick()
        val ads = dialog()!!.getButton(AlertDialog.BUTTON_NEUTRAL)
        assertEquals("Watch Ads!", ads.text.toString())
        // Watching ads adds one ticket, taking 7 to 8, both on the label and in the record, where
        // it reads back as a Long.
        ads.performClick()
        StandIn.waitFor { a.text(R.id.topTicketsLbl) == "8" }
        assertEquals(8L, FirebaseDatabase.readForTest("users/uid1/rewardTickets"))
    }

    /**
     * A ticket-game win shows no message and clears both won flags. A plain win is shown on the
     * next resume and clears wonGame, so the message appears once.
     */
    @Test fun winMessageOnceAfterWonGame() {
        wonGame = true; wonTicket = true; ticketGame = true
        // No wait, so the dialog check runs right after the first resume.
        home(bob, wait = false)
        val c = controller!!
        assertNull(dialog())
        assertFalse(wonGame || wonTicket)
        wonGame = true; ticketGame = false
        // Restarting and resuming the same activity rereads the flags set just above.
        c.pause().stop().restart().resume()
        assertEquals("You Won!! ", dialog()!!.title())
        assertEquals("Congrats, you are amongst the smartest in the group. You have won the latest game.", dialog()!!.message())
        assertFalse(wonGame)
    }

    /**
     * Each button, and also the ticket label, opens its screen; the sponsor button passes the
     * reply's sponsor_page URL.
     */
    @Test fun navigationButtons() {
        val a = home(bob)
        val targets = mapOf(R.id.moreBtn to MoreInfoActivity::class.java, R.id.inviteBtn to InviteFriendsActivity::class.java,
            R.id.claimBtn to CashOutActivity::class.java, R.id.calendarBtn to CalendarActivity::class.java,
            R.id.leaderBtn to LeaderBoardActivity::class.java, R.id.storeBtn to StoreActivity::class.java,
            R.id.profileBtn to ProfileActivity::class.java, R.id.topTicketsLbl to ProfileActivity::class.java)
        for ((id, screen) in targets) {
            // A visible control must also be on screen according to StandIn.onScreen. Hidden ones,
            // such as calendarBtn with is_calendar "0", are still clicked.
            assertTrue(!a.shown(id) || StandIn.onScreen(a.findViewById(id)))
            a.findViewById<View>(id).performClick()
            assertEquals(screen.name, a.started())
        }
        a.findViewById<View>(R.id.sponsorBtn).performClick()
        val sponsor = shadowOf(a).nextStartedActivity
        assertEquals("https://sponsor.test/page", sponsor.getStringExtra("sponsorURL"))
        // The sponsor screen, built from that intent, loads the URL into its WebView.
        val page = Robolectric.buildActivity(SponsorActivity::class.java, sponsor).setup().get()
        assertEquals("https://sponsor.test/page", shadowOf(page.findViewById<WebView>(R.id.sponsorWeb)).lastLoadedUrl)
    }

    /**
     * With android_version "9.0", a forced update dialog opens that cannot be cancelled, and its
     * button starts a VIEW intent.
     */
    @Test fun versionCheckForceNormalAndThrottle() {
        val a = home(bob, game("android_version" to "9.0"))
        val results = mutableListOf<Boolean>()
        a.checkVer(false) { results.add(it) }
        assertEquals("Required Update!", dialog()!!.title())
        assertFalse(shadowOf(dialog()!!).isCancelable)
        dialog()!!.tap(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        ShadowDialog.reset()
        // A second check right afterwards shows nothing, because the time saved in versionNoti
        // holds it back.
        a.checkVer(false) { results.add(it) }
        assertNull(dialog())
        // With appForce 0 and true passed, the normal "Update Available" dialog shows; the
        // callbacks so far read false, false, true.
        a.appForce = 0
        a.checkVer(true) { results.add(it) }
        assertEquals("Update Available", dialog()!!.title())
        assertEquals(listOf(false, false, true), results)
        ShadowDialog.reset()
        // Moving the saved time 361 minutes, just over six hours, into the past lets the next
        // check show a dialog again.
        a.getSharedPreferences("versionNoti", 0).edit().putLong("time", System.currentTimeMillis() / 1000 - 361 * 60).commit()
        a.checkVer(false) {}
        assertNotNull(dialog())
    }

    /**
     * Each network and SIM country pair is set before the activity starts, and openGame shows a
     * dialog only when neither ISO is "in".
     */
    @Test fun gameBlockedInIndia() {
        for ((network, sim) in listOf("in" to "us", "us" to "in", "us" to "us")) {
            ShadowDialog.reset()
            val a = home(bob, game("android_version" to "9.0")) {
                val tm = shadowOf(it.getSystemService(TelephonyManager::class.java))
                tm.setNetworkCountryIso(network); tm.setSimCountryIso(sim)
            }
            a.openGame()
            assertEquals(network != "in" && sim != "in", dialog() != null)
            // Closed so the next pass starts a new activity with its own telephony settings.
            closeHome()
        }
    }

    /**
     * CheckSubAck is fed each tier directly, with no user record and no wait for the homepage
     * reply.
     */
    @Test fun receiptTiers() {
        val a = home(null, wait = false)
        val prefs = a.getSharedPreferences("com.cyreto.android.gameData", 0)
        for (tier in listOf("bronze", "silver", "gold", "expired")) {
            CheckSubAck(a, prefs).call(JSONObject().put("subscription", tier))
            // Paid tiers store isSub "1" and set subLevel to the tier; "expired" stores "0" and
            // empties subLevel.
            StandIn.waitFor { prefs.getString("isSub", "") == if (tier == "expired") "0" else "1" }
            assertEquals(if (tier == "expired") "" else tier, subLevel)
        }
        // After the loop, including "expired", the status bar still has the gold background.
        val bar = shadowOf(a.findViewById<LinearLayout>(R.id.topStatus).background)
        assertEquals(R.drawable.rounded_top_status_bar_gold, bar.createdFromResId)
    }
}
