/*
 * Drives GameActivity against the StandIn server's /game namespace. Each test signs in uid1, seeds
 * its record, opens the activity and plays server events into it. It then checks views, the events
 * sent back and the database. Package-level game settings are reset before each test, and the
 * activity and server are torn down after it. Helpers push questions, breakdowns and raffle
 * tickets, then poll while moving the clock until the screen shows the result. Recorded emits are
 * parsed as JSON arrays of their arguments to pin down points, streaks, skips, elimination, bonus
 * questions, ticket limits and raffle prefix matching.
 */
package com.cyreto.android3

import android.content.Context
import android.content.DialogInterface
import android.media.AudioManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyreto.android3.server.StandInServer
import com.github.nkzawa.socketio.client.Socket
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.tapadoo.alerter.Alerter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The live game driven through the stand-in server's /game namespace. */
@RunWith(RobolectricTestRunner::class)
class GameTest {
    /**
     * Kept so close() can pause, stop and destroy the activity; null when a test never opened one.
     */
    private var controller: ActivityController<GameActivity>? = null
    private lateinit var server: StandInServer
    private lateinit var game: GameActivity

    @Before fun reset() {
        FirebaseAuth.resetForTest(); FirebaseDatabase.resetForTest(); ShadowDialog.reset()
        // These are package-level variables that outlive a test in the same JVM, so each test sets
        // them back to the same starting values.
        didJoinLate = false; streakTickets = 1; isTicketLimit = 0; tickLimit = 100; skipGame = 1
        ticketGame = false; wonGame = false; wonTicket = false
    }

    @After fun close() {
        controller?.pause()?.stop()?.destroy()
        StandIn.stop()
    }

    /** Opens the game as Home does for signed-in uid1 with this users/uid1 record; the server answers [answers] in turn. */
    private fun open(user: Map<String, Any> = mapOf("rewardTickets" to 0, "activeSkips" to 2),
                     answers: List<String> = listOf("1"), join: Boolean = true) {
        // The server acknowledges join_game and give_me_quiz_id with "quiz1" and give_me_gamestate
        // with "open". answer_submitted replies with the next entry of answers on each call, e.g.
        // ["1","0"] answers "1" first and "0" second.
        val acks = JSONObject().put("join_game", "quiz1").put("give_me_gamestate", "open").put("give_me_quiz_id", "quiz1")
            .put("answer_submitted", JSONObject().put("\$turns", JSONArray(answers)))
        server = StandIn.start(JSONObject().put("/game", JSONObject().put("acks", acks)))
        FirebaseAuth.getInstance().signInForTest("uid1")
        FirebaseDatabase.getInstance().reference.child("users/uid1").setValue(user)
        // Stores the current time in seconds as the join time; close_game is later expected to
        // reset it to 0.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.cyreto.android.gameData", Context.MODE_PRIVATE)
            .edit().putLong("joinGameTime", System.currentTimeMillis() / 1000).commit()
        val c = Robolectric.buildActivity(GameActivity::class.java).setup()
        controller = c
        game = c.get()
        // The join_game acknowledgement sets quizID, so this wait means the join is complete;
        // tests with a ticket dialog pass join = false and wait after answering it.
        if (join) StandIn.waitFor { game.quizID == "quiz1" }
    }

    private fun text(id: Int) = game.findViewById<TextView>(id).text.toString()
    private fun view(id: Int) = game.findViewById<View>(id)
    private fun sent(event: String) = server.received("/game", event)
    /**
     * Reads back stored values; whole numbers come back as Long.
     */
    private fun db(path: String) = FirebaseDatabase.readForTest(path)

    /** The server sends [event]; the test waits until [until] holds, moving the clock for animations. */
    private fun emit(event: String, payload: Any? = null, until: () -> Boolean) {
        // Sends the event with no arguments when payload is null, otherwise with payload as its
        // only argument.
        if (payload == null) server.emit("/game", event) else server.emit("/game", event, payload)
        // Each poll first moves the clock 100 ms, so animations and delayed steps run while
        // waiting.
        StandIn.waitFor { StandIn.advance(100); until() }
    }

    private fun question(n: Int, vararg extra: Pair<String, Any>) {
        // Extra pairs are added last and replace defaults with the same key, e.g. "num_answers" to
        // "3" hides the fourth answer.
        val q = JSONObject(mapOf("question" to "Question $n?", "a" to "Red", "b" to "Blue", "c" to "Green", "d" to "Gold",
            "num_answers" to "4", "timer" to "10", "logo" to "", "category" to "Colours", "event_id" to "q$n") + extra)
        // The push sets quizEvent to the event id; reveal then shows the board with the question
        // text.
        emit("question_push", q) { game.quizEvent == "q$n" }
        emit("reveal_question") { view(R.id.quizBoard).visibility == View.VISIBLE && text(R.id.question) == "Question $n?" }
    }

    private fun breakdown(correct: String, vararg counts: Int, still: Int = 10) {
        // counts must hold four values, one for each of a to d, sent as strings; e.g. 1, 3, 0, 0
        // shows 25%, 75%, 0%, 0%.
        val b = JSONObject().put("correct", correct).put("still_in_running", still)
        "abcd".forEachIndexed { i, k -> b.put(k.toString(), counts[i].toString()) }
        // Done once percents are shown and the selection is reset to "z"; the extra 1600 ms lets
        // the following animation finish.
        emit("answer_breakdown", b) { text(R.id.percent1).endsWith("%") && game.quizSelected == "z" }
        StandIn.advance(1600)
    }

    /**
     * Clicks, then lets 100 ms pass so the click's work and any emit it makes have run.
     */
    private fun tap(id: Int) { view(id).performClick(); StandIn.settle(100) }

    private fun clickDialog(message: String, button: Int) {
        // Waits for a dialog, checks its message text exactly, then presses the given button.
        StandIn.waitFor { ShadowDialog.getLatestDialog() != null }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        d.getButton(button).performClick()
    }

    private fun raffle(vararg tickets: String) =
        emit("distributed_tickets", JSONArray(tickets.toList())) { (game.ticBoard.adapter?.itemCount ?: 0) == tickets.size }

    // Join with reward tickets over the limit, game state, video; a later connect rejoins once.
    @Test fun joinWithRewardTicketsAndRejoin() {
        // Five reward tickets against a limit of three: the dialog offers three, and join_game
        // sends 4, the three plus one, which the tickets label shows.
        isTicketLimit = 1; tickLimit = 3
        open(mapOf("rewardTickets" to 5, "activeSkips" to 2), join = false)
        clickDialog("Do you want to use 3 tickets in this game?", DialogInterface.BUTTON_POSITIVE)
        StandIn.waitFor { game.quizID == "quiz1" && sent("give_me_gamestate").size == 1 }
        assertEquals("uid1", JSONArray(sent("join_game").single()).getString(0))
        assertEquals(4, JSONArray(sent("join_game").single()).getInt(1))
        assertEquals("4", text(R.id.ticketsLbl))
        assertEquals("2", text(R.id.skipNum))
        assertEquals(View.GONE, view(R.id.loadingLbl).visibility)
        // Music volume is set to 30% of its maximum with integer division, e.g. a maximum of 15
        // gives 4.
        assertTrue(game.mVideoView.dataSource.endsWith("test_2") && game.mVideoView.isPlaying)
        (game.getSystemService(Context.AUDIO_SERVICE) as AudioManager).run {
            assertEquals(getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 30 / 100, getStreamVolume(AudioManager.STREAM_MUSIC)) }
        raffle("1234")
        // Handing out the tickets deducts the three used: 5 − 3 = 2.
        assertEquals(2L, db("users/uid1/rewardTickets"))

        // Back from the background: a new socket's connect rejoins, with no second join.
        controller!!.pause().stop()
        // After the uid, the rejoin arguments are 4, 0, 0 and −1, and the quiz id is stored under
        // quizes/quiz1/uid1.
        controller!!.restart().resume()
        StandIn.waitFor { sent("rejoin_game").size == 1 && db("quizes/quiz1/uid1/quizID") == "quiz1" }
        assertEquals(listOf(4, 0, 0, -1), JSONArray(sent("rejoin_game").single()).let { a -> (1..4).map { a.getInt(it) } })
        // An automatic reconnect fires reconnect and connect: one rejoin between them.
        game.socket.emit(Socket.EVENT_RECONNECT, 1)
        game.socket.emit(Socket.EVENT_CONNECT)
        StandIn.waitFor { sent("rejoin_game").size == 2 }
        // The pause gives any further rejoin time to appear; there must be exactly two rejoins and
        // still one join.
        StandIn.settle(300)
        assertEquals(2, sent("rejoin_game").size)
        assertEquals(1, sent("join_game").size)
    }

    // Category vote.
    @Test fun categoryVote() {
        open()
        // cat_select fills the two category buttons and shows the board; cat_percents fills the
        // percent labels.
        emit("cat_select", JSONObject().put("a", "Sports").put("b", "Music").put("event_id", "cat1")) {
            view(R.id.cateBoard).visibility == View.VISIBLE && text(R.id.cate2) == "Music" }
        emit("cat_percents", JSONObject().put("a", 40).put("b", 60)) { text(R.id.catePercent2) == "60%" }
        assertEquals("40%", text(R.id.catePercent1))
        // Tapping the second category sends "b", stores its name under event id cat1 and disables
        // both buttons.
        tap(R.id.b20)
        StandIn.waitFor { sent("cat_selected").size == 1 }
        assertEquals("b", JSONArray(sent("cat_selected")[0]).getString(0))
        assertEquals("Music", db("quizes/quiz1/uid1/cat1"))
        assertFalse(view(R.id.b10).isEnabled || view(R.id.b20).isEnabled)
        // b leads 5 to 3, so the label switches to the winning-category title and the losing first
        // category is dimmed to 0.5.
        emit("cat_response", JSONObject().put("a", 3).put("b", 5)) { text(R.id.cateLbl) == game.getString(R.string.winningCategoryTitle) }
        assertEquals(0.5f, view(R.id.cate1).alpha)
        // cat_end hides the board, clears its texts and restores alpha and background.
        emit("cat_end") { view(R.id.cateBoard).visibility == View.INVISIBLE && text(R.id.cate1) == "" }
        assertEquals(listOf(1.0f, 1.0f), listOf(R.id.cate1, R.id.catePercent1).map { view(it).alpha })
        assertNull(view(R.id.cate2).background)
        // Percents arriving after the end are ignored, so the label stays empty.
        emit("cat_percents", JSONObject().put("a", 10).put("b", 90)) { true }
        StandIn.settle(300)
        assertEquals("", text(R.id.catePercent1))
    }

    // A question pushed, revealed, timed, answered right: submitted, tickets won, recorded.
    @Test fun questionAnswered() {
        open()
        // With three answers the fourth answer group is gone.
        question(1, "num_answers" to "3")
        assertEquals(View.GONE, view(R.id.aGroup4).visibility)
        assertEquals("Green", text(R.id.answer3))
        tap(R.id.b2)
        StandIn.waitFor { sent("won_tickets").size == 1 }
        assertEquals("b", JSONArray(sent("answer_submitted").single()).getString(0))
        // won_tickets sends 3 points and the new total 4 (the starting 1 plus 3), then 1 and the
        // letter. The answer's text is stored under the event id, and the answer buttons lock.
        assertEquals("[3,4,1,\"b\"]", sent("won_tickets").single())
        assertEquals("Blue", db("quizes/quiz1/uid1/q1"))
        assertFalse(view(R.id.b1).isEnabled || view(R.id.b2).isEnabled)
        emit("hide_question") { view(R.id.quizBoard).visibility == View.INVISIBLE }
    }

    // Skip a question with a skip.
    @Test fun skipWithASkip() {
        open(answers = listOf("0"))
        question(1)
        // A skip sends "e" as the answer and stores "SKIPPED". It uses one skip, 2 to 1, both on
        // screen and in the record.
        tap(R.id.skipBtn)
        StandIn.waitFor { text(R.id.skipNum) == "1" }
        assertEquals("e", JSONArray(sent("answer_submitted").single()).getString(0))
        assertEquals("SKIPPED", db("quizes/quiz1/uid1/q1"))
        assertEquals(1L, db("users/uid1/activeSkips"))
        // A skipped question does not eliminate, even when the correct answer is c.
        breakdown("c", 1, 1, 5, 0)
        assertTrue(game.stillIn)
    }

    // Answer breakdown: percents, correct answer, tickets, players still in.
    @Test fun answerBreakdown() {
        open()
        question(1)
        tap(R.id.b1)
        StandIn.waitFor { sent("won_tickets").size == 1 }
        // 1 of 4 picked a and 3 picked b, giving 25% and 75%; the total stays 4, and 1234 players
        // still in show as "1.2k".
        breakdown("a", 1, 3, 0, 0, still = 1234)
        assertEquals(listOf("25%", "75%", "0%", "0%"), listOf(R.id.percent1, R.id.percent2, R.id.percent3, R.id.percent4).map { text(it) })
        assertEquals("4", text(R.id.ticketsLbl))
        assertEquals("1.2k", text(R.id.stillLbl))
        assertTrue(game.stillIn)
    }

    // Push-on / cash-out vote.
    @Test fun pushOnVote() {
        open()
        // vote_select puts the amount into the cash-out label.
        emit("vote_select", JSONObject().put("event", "vote1").put("amt", "25.00")) { view(R.id.voteBoard).visibility == View.VISIBLE }
        assertEquals("Cash Out $25.00", text(R.id.vote2))
        emit("vote_percents", JSONObject().put("yes", 70).put("no", 30)) { text(R.id.votePercent1) == "70%" }
        // Voting yes sends "yes", stores it under the vote's event and locks the button; a 7 to 3
        // response then dims the losing option.
        tap(R.id.vote1)
        StandIn.waitFor { sent("vote_selected").size == 1 }
        assertEquals("yes", JSONArray(sent("vote_selected")[0]).getString(0))
        assertEquals("yes", db("quizes/quiz1/uid1/vote1"))
        assertFalse(view(R.id.vote1).isEnabled)
        emit("vote_response", JSONObject().put("yes", 7).put("no", 3)) { view(R.id.vote2).alpha == 0.5f }
        // vote_end hides the board, clears its labels and restores alpha.
        emit("vote_end") { view(R.id.voteBoard).visibility == View.INVISIBLE && text(R.id.votePercent1) == "" }
        assertEquals(1.0f, view(R.id.votePercent2).alpha)
    }

    // Raffle tickets, balls, winning numbers drawn down to a win.
    @Test fun raffleWon() {
        open()
        // Three three-digit tickets give three balls, and the ticket board uses four columns.
        raffle("045", "047", "123")
        assertEquals(View.VISIBLE, view(R.id.raffleDrawingBoard).visibility)
        assertEquals(3, game.balls.size)
        assertEquals(3, (view(R.id.ballList) as ViewGroup).childCount)
        assertEquals(4, (game.ticBoard.layoutManager as GridLayoutManager).spanCount)
        // Each winning number is a growing prefix: "0" knocks out "123", and "04" shows 4 on the
        // second ball at the default text size.
        emit("winning_number", "0") { game.ticPass == listOf("123") }
        emit("winning_number", "04") { game.balls[1].text.toString() == "4" }
        assertEquals(TextView(game).textSize, game.balls[1].textSize)
        // still_in_raffle goes out once per ticket left after each draw: 2 after "0", 2 after "04"
        // and 1 after "045", so 5. The last ticket in also sends winner_winner with the uid,
        // stores "1" as a raffle winner and shows a dialog.
        emit("winning_number", "045") { sent("winner_winner").size == 1 && sent("still_in_raffle").size == 2 + 2 + 1 }
        assertEquals(listOf("045"), game.ticStill)
        assertEquals("1", db("quizes/quiz1/uid1/raffle_winners"))
        assertEquals("[\"uid1\"]", sent("winner_winner").single())
        StandIn.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    // Raffle winner board, pot winners board, viewer count, close.
    @Test fun winnersViewersAndClose() {
        open()
        raffle("12")
        // The winner's name and location are joined with " from ".
        emit("load_raffle_winner", JSONObject().put("name", "Ann").put("location", "Austin").put("photo_url", "")
            .put("raffle_winnings", "$50")) { text(R.id.raffleWinnerName) == "Ann from Austin" }
        // Showing the winner board hides the drawing board.
        emit("show_raffle_winner", "1") { view(R.id.raffleWinnerBoard).visibility == View.VISIBLE }
        assertEquals("$50", text(R.id.raffleWinnerAmount))
        assertEquals(View.GONE, view(R.id.raffleDrawingBoard).visibility)
        emit("hide_raffle_winner") { view(R.id.raffleWinnerBoard).visibility == View.GONE }
        // pot_winner sets the package-level wonGame flag.
        emit("pot_winner") { wonGame }
        val pots = JSONArray().put(JSONObject().put("name", "Bob").put("amount", "12.50").put("photo_url", ""))
            .put(JSONObject().put("name", "Cy").put("amount", "7").put("photo_url", ""))
        val grid = view(R.id.potWinningsGrid) as RecyclerView
        emit("show_pot_winners", pots) { view(R.id.podiumBoard).visibility == View.VISIBLE && grid.adapter?.itemCount == 2 }
        // Rows exist only after layout, so the clock keeps moving until both are there; amount
        // "12.50" shows as "$12.50".
        StandIn.waitFor { StandIn.advance(100); grid.childCount == 2 }
        assertEquals("$12.50", grid.getChildAt(0).findViewById<TextView>(R.id.potUserAmount).text.toString())
        // The podium hides by itself after enough clock time, polled for up to 15000 ms.
        StandIn.waitFor(15000) { StandIn.advance(100); view(R.id.podiumBoard).visibility == View.GONE }
        emit("update_viewer_count", 1500) { text(R.id.onlineLbl) == "1.5k" }
        // close_game finishes the activity and resets the stored join time to 0.
        emit("close_game") { game.isFinishing }
        assertEquals(0L, game.getSharedPreferences("com.cyreto.android.gameData", Context.MODE_PRIVATE).getLong("joinGameTime", -1))
    }

    // Rule: points by the time taken, multiplied by the streak.
    @Test fun pointsByTimeAndStreak() {
        // With a streak of 2, a fast first answer earns 3 × 2 = 6, for a total of 1 + 6 = 7.
        streakTickets = 2
        open(answers = listOf("1", "1"))
        question(1)
        tap(R.id.b1)
        StandIn.waitFor { sent("won_tickets").size == 1 }
        assertEquals("[6,7,1,\"a\"]", sent("won_tickets")[0])
        breakdown("a", 1, 0, 0, 0)
        // Moving 11 s runs question 1's 10-second timer out before question 2 arrives.
        StandIn.advance(11000)
        question(2)
        // Answering 5 s into question 2 earns 2 × 2 = 4, for a total of 7 + 4 = 11.
        StandIn.advance(5000)
        tap(R.id.b1)
        StandIn.waitFor { sent("won_tickets").size == 2 }
        assertEquals("[4,11,1,\"a\"]", sent("won_tickets")[1])
    }

    // Rule: a wrong answer eliminates: no tickets, no skip, no vote.
    @Test fun wrongAnswerEliminates() {
        open(answers = listOf("0"))
        question(1)
        tap(R.id.b1)
        StandIn.waitFor { sent("answered_question").size == 1 }
        // With the server replying "0", answered_question carries the letter and 1.
        assertEquals("[\"a\",1]", sent("answered_question").single())
        // The correct answer is b, so the player is out and the tickets label stays at 1.
        breakdown("b", 1, 3, 0, 0)
        assertFalse(game.stillIn)
        assertEquals("1", text(R.id.ticketsLbl))
        question(2)
        // Once out, a skip sends no further answer, and the vote buttons stay disabled, so tapping
        // sends no vote.
        tap(R.id.skipBtn)
        assertEquals(1, sent("answer_submitted").size)
        emit("vote_select", JSONObject().put("event", "vote1").put("amt", "5")) { view(R.id.voteBoard).visibility == View.VISIBLE }
        assertFalse(view(R.id.vote1).isEnabled)
        tap(R.id.vote1)
        assertTrue(sent("vote_selected").isEmpty())
    }

    // Rule: a bonus question pays nothing and eliminates no one; skips are refused on it.
    @Test fun bonusQuestion() {
        open(answers = listOf("1", "0"))
        emit("bonus_question") { game.quizBonusQuestion }
        question(1)
        tap(R.id.b1)
        StandIn.waitFor { sent("won_tickets").size == 1 }
        // A right bonus answer sends 0 points and the unchanged total of 1.
        assertEquals("[0,1]", sent("won_tickets").single())
        breakdown("a", 1, 0, 0, 0)
        assertEquals("1", text(R.id.ticketsLbl))
        question(2)
        // The skip is refused with an alert. The wrong answer b is then submitted, and the player
        // stays in although a is correct.
        tap(R.id.skipBtn)
        assertTrue(Alerter.getLastText().contains("no longer permitted"))
        tap(R.id.b2)
        StandIn.waitFor { sent("answered_question").size == 1 }
        breakdown("a", 1, 1, 0, 0)
        assertTrue(game.stillIn)
    }

    // Rule: reward tickets under the limit are all used, and the record is emptied once tickets are handed out.
    @Test fun rewardTicketsUnderTheLimit() {
        // Five tickets under a limit of ten: all five are offered, join_game sends 6, and after
        // the raffle the stored reward tickets are 0.
        isTicketLimit = 1; tickLimit = 10
        open(mapOf("rewardTickets" to 5, "activeSkips" to 0), join = false)
        clickDialog("Do you want to use 5 reward tickets in this game?", DialogInterface.BUTTON_POSITIVE)
        StandIn.waitFor { game.quizID == "quiz1" }
        assertEquals(6, JSONArray(sent("join_game").single()).getInt(1))
        raffle("1", "2", "3", "4", "5", "6")
        assertEquals(0L, db("users/uid1/rewardTickets"))
    }

    // Rule: raffle tickets stay in while their prefix matches the digits drawn; none left means next time.
    @Test fun rafflePrefixMatching() {
        open()
        raffle("1234", "1299", "5512")
        // "12" keeps both tickets starting with 12 and knocks out "5512". "125" matches neither,
        // so none are left, the label shows the next-time text and no winner is reported.
        emit("winning_number", "12") { game.ticPass == listOf("5512") }
        assertEquals(listOf("1234", "1299"), game.ticStill)
        emit("winning_number", "125") { game.ticStill.isEmpty() }
        assertEquals(game.getString(R.string.nextTimeTxt), text(R.id.raffleTicketsLbl))
        assertTrue(sent("winner_winner").isEmpty())
    }
}
