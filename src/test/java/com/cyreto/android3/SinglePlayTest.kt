/*
 * Drives SinglePlayActivity against the StandIn server, which answers its get_single_quiz request
 * with a question list. open() signs in uid1, writes that user's database record, launches the
 * activity and waits until the quiz request arrives and the questions load. ShadowChoreographer is
 * paused, so countdowns, question timers and animations move only through StandIn.advance or
 * stepUntil. The tests cover a full ten-question game, the doubled perfect reward, one answer per
 * question, an empty quiz, quitting mid-game and a signed-out start. close() tears the activity
 * down and stops the server after each test.
 */
package com.cyreto.android3

import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import io.github.krtkush.lineartimer.LinearTimerStates
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SinglePlayTest {
    /**
     * Set by open() or by the test itself, so close() can end the activity; it stays null when
     * nothing was launched.
     */
    private var controller: ActivityController<SinglePlayActivity>? = null
    /**
     * The index 0..3 lines up with the letters a..d, so answers[i % 4] is the right button for
     * question i.
     */
    private val answers = listOf(R.id.ans1, R.id.ans2, R.id.ans3, R.id.ans4)

    // Ten questions; question i has the right answer "abcd"[i % 4].
    private val quiz = JSONArray((0 until 10).map { i ->
        JSONObject(mapOf("question" to "Question text $i", "a" to "A$i", "b" to "B$i", "c" to "C$i", "d" to "D$i",
            "correct" to "abcd"[i % 4].toString()))
    })

    @Before fun reset() {
        FirebaseAuth.resetForTest(); FirebaseDatabase.resetForTest(); FirebaseAnalytics.events.clear()
        // Clears earlier dialogs so that dialog() returns null until this test's activity shows
        // one.
        ShadowDialog.reset()
        ShadowChoreographer.setPaused(true) // animations move only with the test's clock
    }

    @After fun close() {
        // The activity is destroyed before the server stops, and the safe calls skip this when no
        // activity was launched.
        controller?.pause()?.stop()?.destroy()
        controller = null
        // The server winds down on its own thread, and the next start() builds a new one.
        StandIn.stop()
    }

    /** Single play for a signed-in uid1 with this users/uid1 record, the server answering with [questions]. */
    private fun open(user: Map<String, Any>, questions: JSONArray = quiz): SinglePlayActivity {
        // start() also resets a running server's data and records, so received() below only sees
        // this test's requests.
        val server = StandIn.start(JSONObject().put("/singleplay", JSONObject().put("acks", JSONObject()
            .put("get_single_quiz", JSONArray().put(JSONObject().put("questions", questions))))))
        FirebaseAuth.getInstance().signInForTest("uid1")
        // Written before setup so the activity finds the record when it reads users/uid1.
        FirebaseDatabase.getInstance().reference.child("users/uid1").setValue(user)
        val c = Robolectric.buildActivity(SinglePlayActivity::class.java).setup()
        controller = c
        StandIn.waitFor { server.received("/singleplay", "get_single_quiz").isNotEmpty() }
        // An empty list never fills questData, so a fixed 300 ms settle replaces a wait that would
        // time out after 10 s.
        if (questions.length() > 0) StandIn.waitFor { c.get().questData.isNotEmpty() } else StandIn.settle(300)
        return c.get()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun SinglePlayActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * timer is assigned only when a question starts; reading it earlier throws, and that counts as
     * not running.
     */
    private fun SinglePlayActivity.timing() =
        try { timer.state == LinearTimerStates.ACTIVE } catch (e: UninitializedPropertyAccessException) { false }

    /**
     * Moves the clock in small steps (animations run frame by frame) until the condition holds, with a little real
     * time for the time-up path's java.util.Timer.
     */
    private fun stepUntil(maxMs: Long = 60000, condition: () -> Boolean) {
        // t counts simulated time. Each round adds 50 ms of clock and 2 ms of real sleep, so the
        // default 60000 ms limit allows about 1200 rounds.
        var t = 0L
        while (!condition()) {
            if (t > maxMs) throw AssertionError("not reached in $maxMs ms")
            StandIn.advance(50)
            Thread.sleep(2)
            t += 50
        }
    }

    /** Waits for question i to be asked; taps [tap] (0..3) or lets the time run out; waits for its end. */
    private fun play(a: SinglePlayActivity, i: Int, tap: Int?) {
        // Requires the question index and a running timer, since a question can only be answered
        // once its timer is active.
        stepUntil { a.quizCurrentQuest == i && a.timing() }
        assertEquals("Question text $i", a.text(R.id.questionTitle))
        assertEquals("A$i", a.text(R.id.ans1))
        if (tap != null) {
            // onScreen scrolls the button into view and checks its whole rectangle is visible
            // before the tap.
            assertTrue(StandIn.onScreen(a.findViewById(answers[tap])))
            a.findViewById<TextView>(answers[tap]).performClick()
        }
        // Stops when the index moves past i, or when the final dialog appears after the last
        // question.
        stepUntil { a.quizCurrentQuest > i || dialog() != null }
    }

    private fun right(i: Int) = i % 4
    /**
     * The next letter round the cycle, so it never equals right(i). For example, question 3 has
     * right 3 and wrong 0.
     */
    private fun wrong(i: Int) = (i + 1) % 4

    @Test fun playsTenQuestionsAndSavesTheReward() {
        // The starting counts make the saved totals checkable: rewardTickets 3 + 7 = 10 and spTix
        // 5 + 7 = 12.
        val a = open(mapOf("username" to "bob", "rewardTickets" to 3, "spTix" to 5))
        assertEquals("5", a.text(R.id.countdownLbl))
        assertEquals(View.INVISIBLE, a.findViewById<ConstraintLayout>(R.id.question_layout).visibility)
        StandIn.advance(2100)
        // The countdown drops one step per second, so after 2100 ms of clock, 5 has gone through 4
        // to 3.
        assertEquals("3", a.text(R.id.countdownLbl))
        // 7 right, 2 wrong (questions 3 and 6), question 8 left to time out
        for (i in 0 until 10) {
            play(a, i, when (i) { 3, 6 -> wrong(i); 8 -> null; else -> right(i) })
            // Titles count from 1, so after the 0-based question i the next title reads i + 2.
            if (i < 9) assertEquals("Question ${i + 2}", a.text(R.id.nextQuestionTitle))
        }
        assertEquals(View.GONE, a.findViewById<TextView>(R.id.countdownLbl).visibility)
        // Ten questions minus two wrong answers and one timeout leave 7 tickets.
        assertEquals(7, a.tickets)
        // Question 9 was answered right, and its right answer (9 % 4 = 1, ans2) keeps the correct
        // background at the end.
        assertEquals(R.drawable.quest_correct, shadowOf(a.findViewById<TextView>(answers[right(9)]).background).createdFromResId)
        StandIn.advance(100)
        assertEquals("You got 7/10! That means you earned 7 reward tickets to use in next game!", dialog()!!.message())
        // Below a perfect score the reward is not doubled: 3 + 7 saved.
        assertEquals(10L, FirebaseDatabase.readForTest("users/uid1/rewardTickets"))
        assertEquals(12L, FirebaseDatabase.readForTest("users/uid1/spTix"))
        assertTrue(FirebaseAnalytics.events.any { it.first == "EndedSPQuiz" })
        // "Great" -> interstitial ad -> closed -> leaves
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StandIn.advance(100)
        assertTrue(a.isFinishing)
    }

    @Test fun perfectScoreDoublesTheRewardAndMissingCountsStartFromZero() {
        val a = open(mapOf("username" to "bob"))
        // Skips play by setting 10 tickets and ending directly. Ten of ten doubles the reward to
        // 20, and the missing counts start at 0, so both fields become 20.
        a.tickets = 10
        a.showFinal()
        StandIn.advance(100) // a frame passes: the dialog's layout pass no longer holds back the database reply
        assertEquals("You got 10/10! That means you earned 20 reward tickets to use in next game!", dialog()!!.message())
        assertEquals(20L, FirebaseDatabase.readForTest("users/uid1/rewardTickets"))
        assertEquals(20L, FirebaseDatabase.readForTest("users/uid1/spTix"))
        assertEquals(20, a.spTix)
    }

    @Test fun oneAnswerPerQuestionAndNoneAfterTheTimeIsUp() {
        val a = open(mapOf("username" to "bob"))
        // question 0: a wrong tap, then the right one: only the first counts, and the answer ends the question early
        stepUntil { a.timing() }
        // The wrong tap comes first; the right tap after it must not raise tickets.
        a.findViewById<TextView>(answers[wrong(0)]).performClick()
        a.findViewById<TextView>(answers[right(0)]).performClick()
        StandIn.advance(1000)
        // The question timer pauses within a second of the first answer, so answering ends the
        // question before its time is up.
        assertEquals(LinearTimerStates.PAUSED, a.timer.state)
        stepUntil { a.quizCurrentQuest == 1 && a.timing() }
        assertEquals(0, a.tickets)
        // question 1: the time runs out (the bar goes red), then the right answer is tapped: not counted
        StandIn.advance(10000)
        assertEquals(LinearTimerStates.FINISHED, a.timer.state)
        assertEquals(android.graphics.Color.RED, a.findViewById<io.github.krtkush.lineartimer.LinearTimerView>(R.id.timerBox).progressColor)
        a.findViewById<TextView>(answers[right(1)]).performClick()
        stepUntil { a.quizCurrentQuest == 2 && a.timing() }
        assertEquals(0, a.tickets)
        // question 2: a right answer counts
        a.findViewById<TextView>(answers[right(2)]).performClick()
        // The ticket count rises in the click itself, with no clock movement.
        assertEquals(1, a.tickets)
    }

    @Test fun emptyQuizOffersOnlyToQuit() {
        val a = open(mapOf("username" to "bob"), JSONArray())
        // 6500 ms of clock lets the countdown run out with no questions to show, which brings up
        // the load-error dialog.
        StandIn.advance(6500)
        assertEquals("Can't load data. Please quit and start again", dialog()!!.message())
        // The negative button is hidden, so quitting is the only choice.
        assertEquals(View.GONE, dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StandIn.advance(100)
        assertTrue(a.isFinishing)
    }

    @Test fun quitMidGameLeavesWithoutReward() {
        val a = open(mapOf("username" to "bob", "rewardTickets" to 3))
        stepUntil { a.quizCurrentQuest == 1 && a.timing() }
        a.findViewById<Button>(R.id.quitBtn).performClick()
        assertEquals("You will lose all the tickets that you earned if you quit during the game.", dialog()!!.message())
        val quitDialog = dialog()!!
        quitDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StandIn.advance(100)
        assertTrue(a.isFinishing)
        // Quitting pauses the question timer as the activity finishes.
        assertEquals(LinearTimerStates.PAUSED, a.timer.state)
        // Clears the quit dialog, so any dialog after a minute of clock would be a new one (such
        // as a final result).
        ShadowDialog.reset()
        StandIn.advance(60000)
        assertNull(dialog())
        // The stored tickets keep their starting value, because quitting saves no reward.
        assertEquals(3L, FirebaseDatabase.readForTest("users/uid1/rewardTickets"))
    }

    @Test fun signedOutGoesBackToMain() {
        // open() is not used: no one is signed in and no server is started, and close() then finds
        // no server to stop.
        val c = Robolectric.buildActivity(SinglePlayActivity::class.java).setup()
        controller = c
        assertEquals(MainActivity::class.java.name, shadowOf(c.get()).nextStartedActivity.component!!.className)
        assertTrue(c.get().isFinishing)
    }
}
