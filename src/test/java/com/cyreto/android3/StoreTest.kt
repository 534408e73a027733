/*
 * Each test starts the StandIn server with JSON replies keyed by namespace and event, launches one
 * activity and checks both its screen and what the server recorded. A "$turns" list gives one
 * reply per call, in order, as the weekly leaderboard pages show. server.queries(path) grows by
 * one with each connection the activity opens, so pausing and resuming an activity shows up as a
 * second query. reset() signs in u1 before every test, and test purchases are cleared before and
 * after it.
 */
package com.cyreto.android3

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

/** Survey, leaderboard, calendar and store against the stand-in server and billing. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @Before fun reset() {
        // Test purchases are held by the BillingClient class between tests, so they are cleared on
        // both sides of each test.
        FirebaseAuth.resetForTest(); FirebaseDatabase.resetForTest(); BillingClient.clearTestPurchases()
        FirebaseAuth.getInstance().signInForTest("u1")
    }

    /**
     * subAvailable and yourEarning are top-level values set by some tests; putting them back to
     * zero stops them leaking into later tests.
     */
    @After fun clear() { BillingClient.clearTestPurchases(); subAvailable = 0; yourEarning = 0.0 }

    private fun popup(): Pair<String, String> {
        // Returns an empty pair when no dialog exists. A missing title or message view gives the
        // text "null", because toString is called on a null.
        val d = ShadowDialog.getLatestDialog() ?: return "" to ""
        return d.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)?.text.toString() to
                d.findViewById<TextView>(android.R.id.message)?.text.toString()
    }

    private fun members(n: Int, tag: String) = JSONArray((0 until n).map {
        // Ranks count from 1 and earnings fall from 100, so members(30, "w") gives w0 at rank 1
        // earning 100, and w2 earning 98.
        JSONObject().put("name", "$tag$it").put("rank", "${it + 1}").put("photo", "").put("earnings", "${100 - it}")
    })

    // ---- Store ----

    @Test fun storeUnpaidThenTestPurchasesVerifiedConsumedAndSubscriptionStored() {
        // Two valid replies, one for each verification this test makes: the skip purchase and the
        // Silver subscription.
        val server = StandIn.start("""{"/store":{"acks":{"verify_receipt":{"${'$'}turns":[{"is_valid":"1"},{"is_valid":"1"}]}}}}""")
        subAvailable = 1
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        // Waits until the store socket has connected once.
        StandIn.waitFor { server.queries("/store").size == 1 }
        val oneBtn = store.findViewById<View>(R.id.oneSkipsBtn)
        val price = store.findViewById<TextView>(R.id.oneSkipPrice)
        val subBtn = store.findViewById<Button>(R.id.subBtn)
        assertEquals(View.VISIBLE, store.findViewById<View>(R.id.vipBoard).visibility)

        // Unpaid: the flow ends without buying; buttons come back, nothing is verified.
        oneBtn.performClick()
        // The price label shows "Loading..." at the moment of the click.
        assertEquals("Loading...", price.text.toString())
        // When the flow ends unpaid, the button is enabled again and the price comes back.
        StandIn.waitFor { oneBtn.isEnabled && price.text.toString() == "$2.99" }
        // Gives a late verify_receipt 300 ms to arrive, so the empty check below means none was
        // sent.
        StandIn.settle(300)
        assertTrue(server.received("/store", "verify_receipt").isEmpty())

        // A purchase set by the test: verified on the server, then consumed.
        BillingClient.setTestPurchase(BillingClient.SkuType.INAPP, "oneskip299")
        oneBtn.performClick()
        StandIn.waitFor { popup().first == "Purchase Success" && oneBtn.isEnabled }
        // The first verify_receipt call carries a JSON array; its first element is the receipt,
        // whose data holds the productId.
        val receipt = JSONArray(server.received("/store", "verify_receipt")[0]).getJSONObject(0)
        assertEquals("oneskip299", receipt.getJSONObject("data").getString("productId"))
        // Consuming the verified purchase clears the list of in-app purchases.
        StandIn.waitFor { store.billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList.isEmpty() }

        // Subscribing after a skip purchase asks for Silver (the label's tier), not an empty sku.
        BillingClient.setTestPurchase(BillingClient.SkuType.SUBS, "silverweekly")
        subBtn.performClick()
        StandIn.waitFor { subBtn.text.toString() == "You are Silver VIP!" && subBtn.isEnabled }
        // The subscription is kept in these preferences: subCurrent holds the sku, isSub is "1",
        // and subReceipt holds the receipt JSON.
        val prefs = store.getSharedPreferences("com.cyreto.android.gameData", Context.MODE_PRIVATE)
        assertEquals("silverweekly", prefs.getString("subCurrent", ""))
        assertEquals("1", prefs.getString("isSub", ""))
        assertEquals("silverweekly", JSONObject(prefs.getString("subReceipt", "")).getJSONObject("data").getString("productId"))
        assertEquals(1, store.billingClient.queryPurchases(BillingClient.SkuType.SUBS).purchasesList.size)

        // The subscription check stays: a second subscription is refused while one exists.
        store.findViewById<View>(R.id.goldBtn).performClick()
        // Choosing Gold changes only the label and tier before the click.
        assertEquals("Become Gold VIP!", subBtn.text.toString())
        subBtn.performClick()
        StandIn.waitFor { popup().second.startsWith("Please unsubscribe") }
        // The refused Gold subscription sent no receipt, so only the two earlier verifications
        // were recorded.
        assertEquals(2, server.received("/store", "verify_receipt").size)
    }

    @Test fun storeHidesVipBoardAndStoresNothingForRejectedReceipt() {
        // Every receipt check here is answered with is_valid "0".
        StandIn.start("""{"/store":{"acks":{"verify_receipt":{"is_valid":"0"}}}}""")
        val c = Robolectric.buildActivity(StoreActivity::class.java).setup()
        val store = c.get()
        // socket is private, so reflection is used to read its connection state.
        val socket = StoreActivity::class.java.getDeclaredField("socket").apply { isAccessible = true }
        StandIn.waitFor { StandIn.server.queries("/store").size == 1 && (socket.get(store) as Socket).connected() }
        assertEquals(View.GONE, store.findViewById<View>(R.id.vipBoard).visibility)
        assertEquals(View.GONE, store.findViewById<View>(R.id.descNote).visibility)
        // Leaving the screen closes its socket; coming back opens the one that verifies below.
        val first = socket.get(store) as Socket
        c.pause().stop()
        StandIn.waitFor { !first.connected() }
        c.restart().resume()
        StandIn.waitFor { StandIn.server.queries("/store").size == 2 }
        BillingClient.setTestPurchase(BillingClient.SkuType.INAPP, "threeskips799")
        store.findViewById<View>(R.id.threeSkipsBtn).performClick()
        // The purchase is rejected: the failure dialog shows, the button comes back and the price
        // is restored.
        StandIn.waitFor { popup().first == "Purchase Failed" && store.findViewById<View>(R.id.threeSkipsBtn).isEnabled }
        assertEquals("$7.99", store.findViewById<TextView>(R.id.threeSkipsPrice).text.toString())
        // A rejected receipt writes no subscription flag.
        assertFalse(store.getSharedPreferences("com.cyreto.android.gameData", Context.MODE_PRIVATE).contains("isSub"))
    }

    // ---- Survey ----

    @Test fun surveyJoinsAnswersEachQuestionAndEnds() {
        // join_survey supplies the two autocomplete words. get_survey answers its first and second
        // calls with rounds of two questions and one question. end_survey answers with the "Round
        // done" dialog and then the "Thanks!" dialog.
        val server = StandIn.start("""{"/survey":{"acks":{
            "join_survey":{"word_list":["apple","banana"]},
            "get_survey":{"${'$'}turns":[[{"questions":["Best fruit?","Worst fruit?"]}],[{"questions":["Any more?"]}]]},
            "end_survey":{"${'$'}turns":[[{"cont":"Next","title":"Round done","body":"More?","exit":"Exit"}],
                [{"cont":"0","title":"Thanks!","body":"Survey done","exit":"Exit"}]]}}}}""")
        FirebaseDatabase.getInstance().reference.child("users/u1").setValue(mapOf("username" to "bob"))
        val c = Robolectric.buildActivity(SurveyActivity::class.java).setup()
        val act = c.get()
        val question = act.findViewById<TextView>(R.id.question)
        val answer = act.findViewById<AutoCompleteTextView>(R.id.survey_answer)
        StandIn.waitFor(15000) {
            act.findViewById<View>(R.id.quizBoard).visibility == View.VISIBLE && question.text.toString() == "Best fruit?"
        }
        assertEquals("1", act.findViewById<TextView>(R.id.surveyNum).text.toString())
        // The adapter holds the two words from join_survey.
        assertEquals(2, answer.adapter.count)
        // The next ad fails to load, so none is loaded: the running round goes on as it was.
        val listener = act.mPublisherInterstitialAd.adListener
        // A fresh ad that has never loaded takes the old listener, so the failure below reaches
        // the activity with no ad ready.
        act.mPublisherInterstitialAd = PublisherInterstitialAd(act).apply { adListener = listener }
        listener.onAdFailedToLoad(0)
        StandIn.settle(500)
        // No new round was requested after the failed load.
        assertEquals(1, server.received("/survey", "get_survey").size)
        // Off screen and back (as behind a shown ad): the socket connects again.
        c.pause().stop()
        c.restart().resume()
        // Each connection is counted, so a second query shows the socket came back after the
        // restart.
        StandIn.waitFor { server.queries("/survey").size == 2 }
        answer.setText("apple")
        act.findViewById<View>(R.id.submitBtn).performClick()
        StandIn.waitFor { question.text.toString() == "Worst fruit?" }
        answer.setText("banana")
        act.findViewById<View>(R.id.submitBtn).performClick()
        StandIn.waitFor { popup().first == "Round done" }
        // Continue with no ad loaded starts the next round at once.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StandIn.waitFor { question.text.toString() == "Any more?" }
        answer.setText("apple")
        act.findViewById<View>(R.id.submitBtn).performClick()
        StandIn.waitFor { popup().first == "Thanks!" }
        // Each answer is sent with its index in the current round, so the index goes back to 0 in
        // round two: apple 0, banana 1, apple 0.
        assertEquals(listOf("""["apple",0]""", """["banana",1]""", """["apple",0]"""),
                server.received("/survey", "submit_answer"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The dialog's Exit button finishes the activity.
        StandIn.waitFor { act.isFinishing }
    }

    // ---- Leaderboard ----

    @Test fun leaderboardPagesAndShowsEveryEntryForEachPeriod() {
        // The weekly pages hold 30 entries, then 5, then none; monthly gives 3 entries in one
        // reply.
        val server = StandIn.start(JSONObject().put("/leaderboard", JSONObject().put("acks", JSONObject()
                .put("weekly", JSONObject().put("\$turns", JSONArray().put(members(30, "w")).put(members(5, "p")).put(JSONArray())))
                .put("monthly", members(3, "m")))))
        FirebaseDatabase.getInstance().reference.child("users/u1")
                .setValue(mapOf("yearly_winnings" to "12.5", "current_winnings" to "3"))
        // Lifetime earnings add 12.5 yearly, 3 current and yourEarning 1.0 for $16.50.
        yourEarning = 1.0
        val act = Robolectric.buildActivity(LeaderBoardActivity::class.java).setup().get()
        val grid = act.findViewById<RecyclerView>(R.id.leaderGrid)
        // The first three of the 30 entries share one top row, so the count is 1 + 27 = 28.
        StandIn.waitFor { grid.adapter?.itemCount == 28 }
        assertEquals("Lifetime Earnings: $16.50", act.findViewById<TextView>(R.id.userEarning).text.toString())
        val adapter = grid.adapter!!
        // Binds a row by hand rather than by layout; binding the row is what asks the server for
        // the next page.
        fun row(pos: Int): View {
            val a = grid.adapter!!
            val h = a.onCreateViewHolder(grid, a.getItemViewType(pos))
            a.onBindViewHolder(h, pos)
            return h.itemView
        }
        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
        val top = row(0)
        assertEquals(listOf("w0", "w1", "w2", "$98"), listOf(text(top, R.id.user1Name), text(top, R.id.user2Name),
                text(top, R.id.user3Name), text(top, R.id.user3Amount)))
        // From row 1 on, row p shows entry p + 2, so row 1 shows w3.
        assertEquals("w3", text(row(1), R.id.userName))

        // The row showing the fifth-last entry asks for the next page at size + 1; an empty page stops paging.
        assertEquals("w25", text(row(23), R.id.userName))
        // The page joins the list on the main thread only: until its looper runs, the count holds.
        Thread.sleep(1000)
        // The test sleeps without running the looper, so the new page has not been added yet.
        assertEquals(28, adapter.itemCount)
        // Running the looper adds the five p entries: 28 + 5 = 33.
        StandIn.waitFor { adapter.itemCount == 33 }
        assertEquals("p4", text(row(32), R.id.userName))
        // Row 28 shows p0, the fifth-last of 35 entries, and asks for the page at 36. That page is
        // empty, so binding the row again asks for nothing more and three requests stay recorded.
        row(28)
        StandIn.settle(300)
        row(28)
        StandIn.settle(300)
        assertEquals(listOf("[0]", "[31]", "[36]"), server.received("/leaderboard", "weekly"))

        // Three or fewer entries: no top row, every entry on its own row.
        act.findViewById<View>(R.id.monthBtn).performClick()
        // The period button swaps in a new adapter, which the identity check tells apart from the
        // weekly one.
        StandIn.waitFor { grid.adapter !== adapter && grid.adapter?.itemCount == 3 }
        assertEquals(listOf("m0", "m1", "m2"), (0..2).map { text(row(it), R.id.userName) })
    }

    // ---- Calendar ----

    @Test fun calendarShowsScheduleInLocalTimeWithGameDayColour() {
        val zone = TimeZone.getDefault()
        // The default time zone is changed to New York here and restored in the finally block, so
        // other tests keep the JVM's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            // The null entry is dropped, leaving two rows. 8:15 PM Central shows as 9:15 PM
            // Eastern, and 9:00 PM Pacific shows as 12:00 AM Eastern.
            StandIn.start("""{"/calendar":{"acks":{"get_schedule":[
                {"hostName":"Ann","hostPic":"","showDate":"Mon Jan 6","showTime":"8:15 PM CT","showPrize":"500","gameDay":"1"},
                null,
                {"hostName":"Bo","hostPic":"http://","showDate":"Tue Jan 7","showTime":"9:00 PM PT","showPrize":"250"}]}}}""")
            val act = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
            val grid = act.findViewById<RecyclerView>(R.id.gameBoard)
            StandIn.waitFor { grid.adapter?.itemCount == 2 }
            val rows = (0..1).map { pos ->
                grid.adapter!!.onCreateViewHolder(grid, 0).also { grid.adapter!!.onBindViewHolder(it, pos) }.itemView
            }
            fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
            assertEquals(listOf("Ann", "Mon Jan 6", "$500"), listOf(text(rows[0], R.id.hostName), text(rows[0], R.id.showDate), text(rows[0], R.id.showPrize)))
            // Whether EST or EDT is shown depends on the date the activity converts with, so the
            // pattern accepts both.
            assertTrue(text(rows[0], R.id.showTime), text(rows[0], R.id.showTime).matches(Regex("9:15 PM E[SD]T")))
            assertTrue(text(rows[1], R.id.showTime), text(rows[1], R.id.showTime).matches(Regex("12:00 AM E[SD]T")))
            fun colour(v: View) = (v.findViewById<View>(R.id.gameBarItem).background as ColorDrawable).color
            assertEquals(ContextCompat.getColor(act, R.color.colorSuccess), colour(rows[0]))
            // Ann's gameDay "1" gives the success colour, while Bo has no gameDay and gets bronze.
            assertEquals(ContextCompat.getColor(act, R.color.colorBronze), colour(rows[1]))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
