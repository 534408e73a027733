package com.cyreto.android3

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView

import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.cyreto.android3.helpers.CyreToHelper

import io.github.krtkush.lineartimer.LinearTimer
import io.github.krtkush.lineartimer.LinearTimerStates

import kotlinx.android.synthetic.main.activity_single_play.*

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

/*
Single player quiz: a countdown, ten timed questions kept and scored on the device, then the reward
tickets saved and an interstitial ad before leaving
 */
class SinglePlayActivity : AppCompatActivity() {
    lateinit var socket: Socket
    lateinit var db: DatabaseReference
    lateinit var mAnalytic: FirebaseAnalytics
    lateinit var mSoundPool: SoundPool
    lateinit var timer: LinearTimer
    lateinit var mPublisherInterstitialAd: PublisherInterstitialAd
    var uid: String = ""
    var questData = ""
    var quizCurrentQuest = 0
    var quizCorrect = ""
    var tickets = 0
    var spTix = 0
    var answered = false
    var singleBgrSoundId = 0
    var timerSoundId = 0
    private var clickSoundId = 0
    val aniDuration: Long = 500
    // Built with the activity, on the main thread, so its handler belongs to the UI thread. Over 5 s so "5" shows.
    private val startGameTimer = StartGameTimer(this, 6000, 1000)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_play)

        val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        mSoundPool = SoundPool.Builder().setMaxStreams(4).setAudioAttributes(audioAttributes).build()
        singleBgrSoundId = mSoundPool.load(this, R.raw.single_bgr, 1)
        timerSoundId = mSoundPool.load(this, R.raw.countdown, 1)
        clickSoundId = mSoundPool.load(this, R.raw.btnclick, 1)
        mAnalytic = FirebaseAnalytics.getInstance(this)

        // Leaving the game-over dialog goes through the ad; closing it or failing to load it leaves the screen.
        mPublisherInterstitialAd = PublisherInterstitialAd(this)
        mPublisherInterstitialAd.adUnitId = "YOUR_AD_UNIT_ID"
        mPublisherInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                mPublisherInterstitialAd.show()
            }
            override fun onAdClosed() {
                super.onAdClosed()
                closeGame()
                finish()
            }
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                closeGame()
                finish()
            }
        }

        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser == null) { // not signed in: pop to root
            popToRoot(this)
            finish()
            return
        }
        uid = currentUser.uid
        db = FirebaseDatabase.getInstance().reference

        quitBtn.setOnClickListener(QuitClickListener(this))
        ans1.setOnClickListener { answerTap(ans1, "a") }
        ans2.setOnClickListener { answerTap(ans2, "b") }
        ans3.setOnClickListener { answerTap(ans3, "c") }
        ans4.setOnClickListener { answerTap(ans4, "d") }

        socket = CyreToHelper.socketSetup("https://appserver.example:3000/singleplay", true, uid)
        socket.connect()
                .on(Socket.EVENT_CONNECT, SinglePlaySocketConnectedListener(this))
                .on(Socket.EVENT_CONNECT_ERROR, SinglePlaySocketErrorListener)

        // The countdown runs while the quiz is fetched; at its end StartGameTimer checks questData.
        startGameTimer.start()
    }

    override fun onStop() {
        super.onStop()
        println("STATE === ON STOP")
        if (::socket.isInitialized) {
            socket.disconnect()
        }
        mSoundPool.autoPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        println("STATE === ON DESTROY")
        closeGame()
        mSoundPool.release()
    }

    override fun onBackPressed() {
        QuitClickListener(this).onClick(quitBtn)
    }

    /**
     * Asks the server for the quiz. The reply's first argument is a JSON array whose first element
     * holds the "questions" array; questData keeps that array as text, and stays empty when there
     * is none.
     */
    fun getGame() {
        socket.emit("get_single_quiz", "1", Ack { args ->
            println("SINGLE PLAY === QUERY QUESTIONS")
            try {
                val obj = JSONObject(JSONArray(args[0].toString()).get(0).toString())
                val questions = JSONArray(obj.get("questions").toString())
                if (questions.length() > 0) questData = questions.toString()
            } catch (e: org.json.JSONException) {
                println("SINGLE PLAY === CAN NOT READ")
            }
        })
    }

    /**
     * Shows question index (zero-based) with what the previous question left undone, then fades the
     * quiz in and starts its timer through QuestionLoader.
     */
    fun loadQuestion(index: Int) {
        if (isFinishing) return
        val quest = JSONArray(questData).getJSONObject(index)
        questionTitle.text = CyreToHelper.getVal(quest, "question", "")
        ans1.text = CyreToHelper.getVal(quest, "a", "")
        ans2.text = CyreToHelper.getVal(quest, "b", "")
        ans3.text = CyreToHelper.getVal(quest, "c", "")
        ans4.text = CyreToHelper.getVal(quest, "d", "")
        quizCorrect = CyreToHelper.getVal(quest, "correct", "")
        answered = false
        for (ans in arrayOf(ans1, ans2, ans3, ans4)) {
            ans.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_normal, null)
        }
        // The animations of the last question left these moved out or faded.
        nextQuestionTitle.visibility = View.INVISIBLE
        correctAnsLabel.alpha = 0f
        for (view in arrayOf<View>(questionTitle, answerGroup)) {
            view.alpha = 1f
            view.translationY = 0f
        }
        runOnUiThread(QuizRevealRunnable(this, QuestionLoader(this)))
    }

    /**
     * Times the question (10 s, the warning sound for the last 4 s); callback runs once the right
     * answer has been shown.
     */
    fun startTimer(callback: () -> Unit) {
        val totalMillis: Long = 10000
        timerBox.setInitialColor(Color.DKGRAY)
        timerBox.setProgressColor(Color.GREEN)
        timer = LinearTimer.Builder()
                .linearTimerView(timerBox)
                .duration(totalMillis)
                .timerListener(SinglePlayTimerListener(this, Ref.BooleanRef(), callback, totalMillis,
                        1 - 4000.0 / totalMillis, Ref.BooleanRef(), Ref.BooleanRef(), Ref.BooleanRef()))
                .build()
        timer.startTimer()
    }

    fun updateCorrectAnswer(callback: () -> Unit) {
        runOnUiThread(UpdateCorrectAnswerRunnable(this, callback))
    }

    // One answer per question, while its timer runs; a right one earns a ticket.
    private fun answerTap(view: TextView, letter: String) {
        if (answered || !::timer.isInitialized || timer.state != LinearTimerStates.ACTIVE) return
        answered = true
        view.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_selected, null)
        if (letter == quizCorrect) tickets += 1
        mSoundPool.play(clickSoundId, 0.5f, 0.5f, 1, 0, 1f)
    }

    fun showFinal() {
        if (isFinishing) return
        mSoundPool.autoPause()
        db.child("users").child(uid).addListenerForSingleValueEvent(RewardListener(this))
        runOnUiThread(GameOverRunnable(this))
    }

    fun loadInterstitialAd() {
        mPublisherInterstitialAd.loadAd(PublisherAdRequest.Builder().build())
    }

    fun closeGame() {
        if (::socket.isInitialized) {
            socket.disconnect()
        }
        startGameTimer.cancel()
        if (::timer.isInitialized && timer.state == LinearTimerStates.ACTIVE) {
            timer.pauseTimer()
        }
        mSoundPool.autoPause()
    }

    private fun popToRoot(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }
}
