/*
 * Runs the screen for one live game: it plays a live video stream, keeps a socket.io connection to
 * the game server, and walks the player through category picks, yes/no votes, timed
 * multiple-choice questions, a raffle draw and a pot podium. Server events registered in
 * signalHandler fill the quiz, cat, vot and tic fields and then call show, hide and reset helpers,
 * which post view work through runOnUiThread. Button taps go the other way: they emit a socket
 * event and write the choice under quizes/quizID/userID in the Firebase database. Order matters:
 * onCreate prepares video and sound, onStart decides from stored times whether to reload the user
 * or close, and onStop, onDestroy and closeGame tear the stream and socket down.
 */
package com.cyreto.android3

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.animation.ValueAnimator

import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.Socket
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.ksyun.media.player.IMediaPlayer
import com.ksyun.media.player.KSYMediaPlayer
import com.ksyun.media.player.KSYTextureView
import com.cyreto.android3.helpers.CyreToHelper

import de.hdodenhof.circleimageview.CircleImageView

import io.github.krtkush.lineartimer.LinearTimer

import java.io.IOException
import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.activity_game.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps all game state in mutable fields shared by socket callbacks, which socket.io runs off the
 * UI thread, and by click handlers, which run on it; any view change from a socket callback goes
 * through runOnUiThread, directly or through a helper.
 */
class GameActivity : AppCompatActivity() {
    /**
     * Read by getUserInfo; a null current user sends the player back to MainActivity instead of
     * loading game data.
     */
    private var mAuth: FirebaseAuth? = FirebaseAuth.getInstance()
    /**
     * videoHandler prepares this stream first; streamURL2 is the one reinitVideo falls back to
     * after a failed setDataSource or a player error.
     */
    private val streamURL = "rtmp://live.example:1935/live-edge/_definst_/test_2"
    private val streamURL2 = "rtmp://live.example:1935/live-edge/_definst_/test_3"
    /**
     * Text of the current question and its answers; loadQuizUI copies them onto the views,
     * saveTheAnswer sends the chosen answer's text to the database, and resetQuizUI clears them
     * between questions.
     */
    var quizQuest = ""
    var quizA1 = ""
    var quizA2 = ""
    var quizA3 = ""
    var quizA4 = ""
    /**
     * Answer counts kept as strings; loadResultQuizUI parses them with toFloat and turns them into
     * whole percentages.
     */
    var quizP1 = ""
    var quizP2 = ""
    var quizP3 = ""
    var quizP4 = ""
    /**
     * Question length in seconds; startTimer multiplies it by 1000 for the timer and also uses it
     * to decide when the countdown sound plays.
     */
    var quizTimer = "10"
    /**
     * Only the values "2" and "3" hide answer rows in loadQuizUI; any other value shows all four,
     * and resetQuizUI sets "4".
     */
    var quizNumAnswers = "2"
    var quizCate = ""
    var quizLogo = ""
    /**
     * Database key under which this question's answer or "SKIPPED" is written; while it is empty,
     * saveTheAnswer and skipBtnPressed skip the write.
     */
    var quizEvent = ""
    var quizType = ""
    /**
     * Category names; catSelection writes the name of the tapped category, not its letter, under
     * catEvent.
     */
    var cat1 = ""
    var cat2 = ""
    /**
     * Letter "a" or "b" emitted with cat_selected.
     */
    private var catSelected = ""
    var catEvent = ""
    /**
     * Read through a lambda by the cat_percents listener at the moment each event arrives, so
     * changing it later still takes effect.
     */
    var catPercent = true
    private var vot1 = ""
    private var vot2 = ""
    private var votSelected = ""
    var votEvent = ""
    var votPercent = true
    /**
     * Read from the "amt" key of vote_select, with "$0.00" when the key is absent or the reply
     * fails to parse.
     */
    var votCashAmount = "$0"
    /**
     * Column count of the raffle grid; onCreate uses 3, and processRaffles recomputes it from the
     * length of the first ticket.
     */
    private var ticCols = 3
    /**
     * Raffle ticket strings appended from each distributed_tickets reply.
     */
    private var ticList = ArrayList<String>()
    private var ticNums = ArrayList<String>()
    /**
     * ticCalc rebuilds ticFinal, ticStill and ticPass after each drawn digit: ticStill holds
     * tickets whose start still matches the drawn digits, ticPass the rest, and ticFinal lists the
     * still ones first for the grid.
     */
    var ticFinal = ArrayList<String>()
    private var ticOri = ArrayList<String>()
    var ticPass = ArrayList<String>()
    var ticStill = ArrayList<String>()
    /**
     * Letter a to d of the right answer, used by updateCorrectAnswer to mark and shake that
     * button.
     */
    var quizCorrect = ""
    /**
     * Starts as "z", which matches none of the letters a to d that saveTheAnswer maps to answer
     * text, so no answer text is written until a button sets it.
     */
    var quizSelected = "z"
    var didIAnswer = false
    /**
     * Cleared by vote_select; getUserInfo is the one place that sets it to true again.
     */
    var canUseSkip = true
    /**
     * Skips the user holds, read from the database; skipBtnPressed requires more than zero.
     */
    var activeSkips: Int = 0
    /**
     * One view per ticket digit, rebuilt by processRaffles; index a holds the ball for digit
     * position a.
     */
    var balls = ArrayList<FontFitTextView>()
    var userID = ""
    var quizID = ""
    var currentQuizID = ""
    /**
     * Counts answers the server confirmed as correct; sent to the server with rejoin_game.
     */
    private var answerCorrect = 0
    var iAmWinner: Boolean = false
    var didShowJoinLate: Boolean = false
    /**
     * Whether the player is still in the game; it gates voting and skipping, picks the won_tickets
     * payload and colours stillIcon green.
     */
    var stillIn:Boolean = true
    /**
     * -1 until a bonus_placement event sets it; reported with rejoin_game.
     */
    private var bonusPlace = -1
    /**
     * Epoch seconds of the last onStop and onStart; 0 in inactiveAt means no stop has happened
     * since onCreate.
     */
    private var inactiveAt: Long = 0
    private var activeAt: Long = 0

    private var isBonusCorrect = false

    /**
     * Set by preJoinGame so the reward dialog appears at most once per activity instance; onCreate
     * resets it.
     */
    private var rewardAsked = false
    /**
     * Reward tickets read from the user record; preJoinGame offers them and distributed_tickets
     * writes back what is left.
     */
    var reward = 0
    /**
     * When true, a non-empty distributed_tickets reply writes the remaining reward tickets back to
     * the user record.
     */
    var shouldUseRewardTickets = false
    var rewardTickets: Int = 0
    var ticAvailable = false
    /**
     * Set by preJoinGame when reward exceeds tickLimit; distributed_tickets then keeps reward
     * minus tickLimit instead of zeroing the stored count.
     */
    var overTicketLimit = false
    /**
     * Set by bonus_question; a correct bonus answer sends 0 won tickets and skipping is refused
     * while it is set.
     */
    var quizBonusQuestion = false
    /**
     * Set by last_question and consumed by the next hide_question, which clears it again.
     */
    private var quizLastQuestion = false
    var quizQuestionNumber = 0

    var potList = ArrayList<Pot>()
    lateinit var potBoard: RecyclerView
    lateinit var ticBoard: RecyclerView
    lateinit var potLayoutManager: RecyclerView.LayoutManager
    private lateinit var ticLayoutManager: RecyclerView.LayoutManager

    lateinit var db: DatabaseReference
    lateinit var socket: Socket

    lateinit var mSoundPool: SoundPool
    private var timerSoundId: Int = 0
    private var clickSoundId: Int = 0
    var hasStartedSocket = false
    /**
     * Set once the last question is hidden and waiting_for_tickets is sent; userRejoinGame reports
     * it as 1 or 0.
     */
    private var waitingForTickets = false

    lateinit var mVideoView: KSYTextureView

    /**
     * Fade time in milliseconds for showing and hiding the boards.
     */
    val aniDuration: Long = 500

    private lateinit var timer: LinearTimer

    /**
     * Tickets a correct answer is worth right now; every timer tick rewrites it, and a click
     * copies it into chooseWithSeconds.
     */
    var points = 10
    /**
     * Ticket count sent with join_game, rejoin_game and won_tickets, and shown on ticketsLbl.
     */
    var tickets = 1
    var chooseWithSeconds = 0

    private lateinit var mAnalytic: FirebaseAnalytics

    // A plain join gets the quiz id from the server's reply to join_game (a rejoin asks give_me_quiz_id).
    private val userJoinAck = Ack { args ->
        val quizId: String = args[0].toString()
        // An empty reply leaves any quizID already known in place.
        if (quizId != "") { quizID = quizId }
    }
    /**
     * The replies to rejoin_game and winner_winner are received but not used.
     */
    private val userRejoinAck = Ack { }
    private val winnerWinnerAck = Ack { }


    /**
     * Sets up what does not need the user: stream, timer colours, raffle grid, sounds and
     * analytics. socket is not assigned here, so it stays uninitialized until socketHandler runs,
     * which the isInitialized checks in onStop, onDestroy and closeGame allow for.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)
        System.out.println("STATE === ON CREATE")
        // Keeps the screen on for as long as this window is shown.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        videoHandler()
        // Set custom color for timer view
        timerBox.setInitialColor(Color.DKGRAY)
        timerBox.setProgressColor(Color.GREEN)

        // Shadow for category label
        cateLbl.setTextColor(Color.WHITE)
        cateLbl.setShadowLayer(5.0F, 5.0F, 5.0F, Color.DKGRAY)

        val ctx = this
        // Init raffle grid
        ticLayoutManager = GridLayoutManager(ctx, ticCols)
        ticBoard = rafflesGrid.apply {
            setLayoutManager(ticLayoutManager)
        }

        // Init sound
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            mSoundPool = SoundPool.Builder()
                    .setMaxStreams(6)
                    .setAudioAttributes(audioAttributes)
                    .build()
        }
        else {
            @Suppress("DEPRECATION")
            mSoundPool = SoundPool(6, AudioManager.STREAM_MUSIC, 1)
        }

        // load works in the background and returns an id at once; a play call made before loading
        // has finished gives no sound.
        timerSoundId = mSoundPool.load(ctx, R.raw.countdown, 1)
        clickSoundId = mSoundPool.load(ctx, R.raw.btnclick, 1)

        // Reset so this instance asks about reward tickets again and treats the coming onStart as
        // a first start rather than a return from the background.
        rewardAsked = false
        hasStartedSocket = false
        inactiveAt = 0
        activeAt = 0

        // Obtain the FirebaseAnalytics instance.
        mAnalytic = FirebaseAnalytics.getInstance(ctx)

        // Let the window extend beyond the screen bounds on KitKat and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }

        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val audioMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Sets media volume to 30 percent of the maximum with integer division, so a maximum of 15
        // gives 15 * 30 / 100 = 4; FLAG_SHOW_UI displays the system volume bar.
        val volume = audioMax * 30 / 100
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI)
    }

    /**
     * Runs on every return to the foreground: it closes the game after a long absence, otherwise
     * it reloads the user through getUserInfo with an OnStartLambda callback.
     */
    override fun onStart() {
        super.onStart()
        System.out.println("STATE === ON START")
        System.out.println("CHECK HANG OUT TIME")
        activeAt = System.currentTimeMillis() / 1000

        // Close the game if the app stayed in the background too long
        var stayInGame = true

        // Skipped on a first start, when inactiveAt is 0. Otherwise more than 3 minutes away
        // closes the game, e.g. stopped at 1000 s and back at 1200 s gives 200 / 60 = 3.33
        // minutes.
        if (inactiveAt != 0L) {
            var hangout = (activeAt - inactiveAt).toDouble() / 60
            if (hangout > 3) {
                System.out.println("OVER TIME")
                stayInGame = false
            }
        }

        // joinGameTime is subtracted from activeAt, which is in seconds. If it was never stored,
        // or close_game reset it to 0, the difference is the whole epoch time in minutes, far
        // above 60, so the game closes here as well.
        val gamePref = applicationContext.getSharedPreferences("com.cyreto.android.gameData", Context.MODE_PRIVATE)
        val joinGameTime = gamePref.getLong("joinGameTime", 0)
        var hangout = (activeAt - joinGameTime).toDouble() / 60

        if (hangout > 60) {
            CyreToHelper.bundleInfo().putString("uid", userID)
            mAnalytic.logEvent("Minimized60", CyreToHelper.bundleInfo())
            System.out.println("MINIMIZED THE APP OVER 1 HOUR")
            stayInGame = false
        }

        // Exactly one of the two runs: reload the user and continue, or shut down.
        if(stayInGame) getUserInfo(OnStartLambda(this))
        else closeGame()

        // A skipGame value of 0 hides the skip button.
        if (skipGame == 0)
            runOnUiThread { skipBtn.visibility = View.GONE }

        System.out.println("STREAK INFO 1")
        System.out.println(streakTickets)

    }

    /**
     * Mutes the stream and keeps it running in the background instead of stopping it, records
     * inactiveAt for the 3-minute check in onStart, and drops the socket connection.
     */
    override fun onStop() {
        super.onStop()
        System.out.println("STATE === ON STOP")
        inactiveAt = System.currentTimeMillis() / 1000
        mVideoView.setVolume(0.0f, 0.0f)
        mVideoView.runInBackground(true)
        if(this::socket.isInitialized) socket.disconnect()
    }

    /**
     * Frees the sound pool and player; closeGame frees the same objects, and the socket check
     * covers a destroy before socketHandler ever ran.
     */
    override fun onDestroy() {
        super.onDestroy()
        System.out.println("STATE === ON DESTROY")
        mSoundPool.release()
        mVideoView.stop()
        mVideoView.release()
        if(this::socket.isInitialized) socket.disconnect()
    }

    /**
     * Called from onCreate before anything else uses mVideoView, which is lateinit; it wires the
     * listeners and then starts preparing streamURL.
     */
    private fun videoHandler() {
        mVideoView = findViewById(R.id.videoStreaming)
        mVideoView.apply {
            setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_AUTO)

            // Only logs buffering; the two numeric codes below get their own handling. Returning
            // false reports each event as not handled.
            setOnInfoListener { p0, what, i1 ->
                if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    System.out.println("=== VIDEO === Start buffering data")
                }

                if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    System.out.println("=== VIDEO === a data buffer is completed.")
                }

                if (what == 40020) {

                    // Server found a stuck stream situation, and suggest the player to reload
                    System.out.println("=== VIDEO === Suggest reload")
                    // Two reloads in a row, first streamURL and then streamURL2, with different
                    // boolean arguments.
                    mVideoView.reload(streamURL, false)
                    mVideoView.reload(streamURL2, true)
                }

                if (what == 50001) {

                    // server succeeded in restoring the stream and this message notification will be received after reload
                    System.out.println("=== VIDEO === Reload successful message notification")
                }
                false
            }

            setOnCompletionListener {
                mVideoView.release()
            }

            // Playback starts only once preparation finishes; the loading label is removed at that
            // moment, so it stays up for as long as the stream cannot be prepared.
            setOnPreparedListener {
                mVideoView.setVideoScalingMode(2)
                loadingLbl.visibility = View.GONE
                mVideoView.start()
            }

            // Only error code -1004 leads to a soft reset and a switch to streamURL2; other errors
            // get no action here.
            setOnErrorListener { p0, p1, p2 ->
                if (p1 == -1004) {
                    mVideoView.softReset()
                    reinitVideo()
                }

                false
            }

            setBufferTimeMax(1.0f)
            setTimeout(5, 30)
            // prepareAsync returns at once and playback begins in the prepared listener; an
            // IOException from setDataSource moves straight to the fallback stream.
            try {
                mVideoView.setDataSource(streamURL)
                mVideoView.prepareAsync()
            } catch (e: IOException) {
                System.out.println("=== PLAYER ERROR ===")
                e.printStackTrace()
                reinitVideo()
            }
        }
    }

    /**
     * Points the player at streamURL2 and prepares it; a second IOException is only logged, so
     * there is no further retry from here.
     */
    private fun reinitVideo() {
        try {
            mVideoView.setDataSource(streamURL2)
            mVideoView.prepareAsync()
            mVideoView.start()
        } catch (e: IOException) {
            System.out.println("=== PLAYER ERROR ===")
            e.printStackTrace()
        }
    }

    /**
     * Consumes the back key without calling super, so the back button cannot leave the game;
     * closeGame is the way out.
     */
    override fun onBackPressed() {
        System.out.println("LOCK BACK BUTTON")
    }


    /**
     * Connects to the game namespace for this userID and registers the connection listeners, the
     * click handlers and every server event listener. The click handlers are attached only here,
     * after socket is assigned, so a tap can never reach the lateinit socket before it exists.
     */
    fun socketHandler() {
        if(userID == "") this.popToRoot(this)
        socket = CyreToHelper.socketSetup("https://appserver.example:3000/game", true, this.userID)
        // connect returns the socket, which lets the on calls chain.
        socket.connect()
                .on(Socket.EVENT_CONNECT, GameSocketConnectedListener(this))
                .on(Socket.EVENT_RECONNECT, SocketReconnectedListener)
                .on(Socket.EVENT_DISCONNECT, SocketDisconnectedListener)

        answerSelection()
        catSelection()
        voteSelection()
        signalHandler()
    }

    /**
     * Frees the sound pool, the player and the socket at once, then finishes the activity 500 ms
     * later from a java.util.Timer thread.
     */
    fun closeGame() {
        mSoundPool.release()
        mVideoView.stop()
        mVideoView.release()
        if(this::socket.isInitialized) socket.disconnect()

        Timer().schedule(object: TimerTask() {
            override fun run() {
                this@GameActivity.finish()
            }
        }, 500)
    }

    /**
     * Decides whether to offer reward tickets before joining. With no late join, a positive reward
     * and no earlier dialog, it shows a Yes/No dialog whose listener takes over; every other case
     * calls userJoinGame right away.
     */
    fun preJoinGame() {
        if(!didJoinLate) {
            if(reward > 0 && !rewardAsked) {
                System.out.println("START REWARD TICKET")
                rewardAsked = true

                // With isTicketLimit 1 and tickLimit 5, a reward of 12 sets overTicketLimit and
                // shows the limit dialog, while a reward of 4 shows the plain reward dialog.
                if (isTicketLimit == 1) {
                    System.out.println("TICK LIMIT IS 1")
                    if (reward > tickLimit) {
                        overTicketLimit = true
                        val yesnoListener = PreJoinLimitYesNoListener(this)
                        val builder = AlertDialog.Builder(this)
                        builder.setMessage("Do you want to use ${tickLimit} tickets in this game?").setTitle("Limited to ${tickLimit} Tickets")
                                .setPositiveButton("Yes", yesnoListener)
                                .setNegativeButton("No", yesnoListener)
                        // Dialogs must be shown on the UI thread, so the built dialog is handed to
                        // PreJoinDialogRunnable through runOnUiThread.
                        runOnUiThread(PreJoinDialogRunnable(builder))
                    } else {
                        val yesnoListener = PreJoinRewardYesNoListener(this)
                        val builder = AlertDialog.Builder(this)
                        builder.setMessage("Do you want to use $reward reward tickets in this game?").setTitle("$reward Reward Tickets")
                                .setPositiveButton("Yes", yesnoListener)
                                .setNegativeButton("No", yesnoListener)
                        runOnUiThread(PreJoinDialogRunnable(builder))
                    }
                } else {
                    System.out.println("TICK LIMIT IS NOT 1")
                    val yesnoListener = PreJoinRewardYesNoListener(this)
                    runOnUiThread {
                        val builder = AlertDialog.Builder(this)
                        builder.setMessage("Do you want to use $reward reward tickets in this game?").setTitle("$reward Reward Tickets")
                                .setPositiveButton("Yes", yesnoListener)
                                .setNegativeButton("No", yesnoListener)
                        builder.show()
                    }
                }
            } else {
                // No reward to offer, or already asked: join at once with the current tickets.
                userJoinGame()
            }
        } else {
            userJoinGame()
        }

    }

    /**
     * Joins with the current ticket count, asks for the game state and updates the ticket label;
     * quizID arrives later through userJoinAck.
     */
    fun userJoinGame() {
        System.out.println("JOIN & GET GAME STATE")
        socket.emit("join_game", arrayOf(userID, tickets), userJoinAck)
        // A "closed" reply means the game has ended, so the activity closes right away; any other
        // state is ignored.
        socket.emit("give_me_gamestate", "", Ack { args ->
            val gameState: String = args[0].toString()

            if(gameState == "closed") {
                System.out.println("QUIZ - GAME IS CLOSING, KICK OUT")
                closeGame()
            }
        })
        runOnUiThread { ticketsLbl.text = tickets.toString() }
    }

    /**
     * Rejoins after a reconnect and sends the local progress so the server can restore it, then
     * asks for the quiz id and records device details for this quiz.
     */
    fun userRejoinGame() {
        System.out.println("USER REJOIN GAME")
        // This local Int hides the Boolean field, so the server receives 1 or 0.
        val waitingForTickets: Int = if(waitingForTickets) 1 else 0

        // Payload order: userID, tickets, correct answers so far, waiting flag, bonus placement
        // (-1 if none).
        socket.emit("rejoin_game", arrayOf(userID, tickets, answerCorrect, waitingForTickets, bonusPlace), userRejoinAck)
        socket.emit("give_me_quiz_id", "", Ack { args ->
            val quizId: String = args[0].toString()


            if (quizId != "") { quizID = quizId }

            System.out.println("GIVE ME QUIZ ID")
            // Device details are written only when both ids are known; the device name is first
            // passed through removeCharsFirebase.
            if (quizID != "" && userID != "") {
                System.out.println(quizID)

                val deviceName = CyreToHelper.getDeviceName()
                val phoneType = if (deviceName != null) CyreToHelper.removeCharsFirebase(deviceName) else ""
                val phoneOS = Build.VERSION.RELEASE
                val packageInfo = packageManager.getPackageInfo(this.packageName, 0)
                val phoneVer = packageInfo.versionName

                db = FirebaseDatabase.getInstance().reference
                db.child("quizes").child(quizID).child(userID).child("quizID").setValue(quizID)
                db.child("quizes").child(quizID).child(userID).child("phoneType").setValue(phoneType)
                db.child("quizes").child(quizID).child(userID).child("OSVersion").setValue(phoneOS)
                db.child("quizes").child(quizID).child(userID).child("appVersion").setValue(phoneVer)
            }
        })


    }

    /**
     * Registers one listener per server event. socket.io calls them off the UI thread, so every
     * listener that touches views does it through runOnUiThread or through a helper that does.
     */
    private fun signalHandler() {
        socket.on("cat_select", CategorySignalListener(this))

        socket.on("cat_end", CatHideListener(this))

        socket.on("cat_response") {
            if (it[0] != null) {
                val resJson = it[0].toString()
                try {
                    // Only the text from the first { to the last } is parsed, so any text around
                    // the JSON object is dropped before parsing.
                    val obj = JSONObject(resJson.substring(resJson.indexOf("{"), resJson.lastIndexOf("}") + 1))
                    val a = CyreToHelper.getVal(obj, "a", "0").toInt()
                    val b = CyreToHelper.getVal(obj, "b", "0").toInt()
                    // Ties go to "a": a=3, b=5 gives "b", while a=4, b=4 gives "a"; a parse
                    // failure shows no winner at all.
                    val winner: String = if (a < b) "b" else "a"

                    this.catWinning(winner)
                } catch (e: org.json.JSONException) {
                }
            }
        }

        // The lambda reads catPercent each time an event arrives, not when the listener is
        // registered.
        socket.on("cat_percents", PercentsListener(this, "a", "b", R.id.catePercent1, R.id.catePercent2) { catPercent })

        // Starting a vote turns skipping off for the player; getUserInfo is the one place that
        // sets canUseSkip back to true.
        socket.on("vote_select") {
            canUseSkip = false
            if (it[0] != null) {
                val resJson = it[0].toString()
                try {
                    val obj = JSONObject(resJson.substring(resJson.indexOf("{"), resJson.lastIndexOf("}") + 1))
                    votPercent = true
                    votEvent = CyreToHelper.getVal(obj, "event", "")
                    votCashAmount = CyreToHelper.getVal(obj, "amt", "$0.00")

                } catch (e: org.json.JSONException) {
                    // On a parse failure the fields fall back to their defaults, so values from
                    // the previous vote are not reused; an empty votEvent then blocks the database
                    // write in voteSelection.
                    votPercent = true
                    votEvent = ""
                    votCashAmount = "$0.00"
                }
                // The vote board is shown to everyone, but its buttons are enabled only for
                // players who are still in.
                this.hideAll()
                if (stillIn) {
                    this.enableVoteBtns()
                }
                this.showVotes()
            }
        }

        socket.on("vote_end", VoteHideListener(this))

        socket.on("vote_response") {
            if (it[0] != null) {
                val resJson = it[0].toString()
                try {
                    val obj = JSONObject(resJson.substring(resJson.indexOf("{"), resJson.lastIndexOf("}") + 1))
                    val yes = CyreToHelper.getVal(obj, "yes", "0").toInt()
                    val no = CyreToHelper.getVal(obj, "no", "0").toInt()
                    // Ties go to "yes": yes=2, no=5 gives "no", while yes=3, no=3 gives "yes".
                    val winner: String = if (yes < no) "no" else "yes"

                    this.voteWinning(winner)
                } catch (e: org.json.JSONException) {
                }
            }
        }

        socket.on("vote_percents", PercentsListener(this, "yes", "no", R.id.votePercent1, R.id.votePercent2) { votPercent })

        socket.on("question_push", QuestionPushListener(this))

        // Clears the per-question flags before the question is shown, so a skip or answer from the
        // previous question does not carry over.
        socket.on("reveal_question") {
            didTapSkip = false
            didIAnswer = false
            System.out.println("SOCKET === REVEAL QUESTION")
            this.loadQuizUI()
        }

        socket.on("hide_question") {
            System.out.println("SOCKET === HIDE QUESTION")
            this.hideQuiz()
            // After the last question is hidden, the server is told once that this player waits
            // for tickets; the flag is cleared so a later hide_question does not send it again,
            // and waitingForTickets then goes along with any rejoin.
            if(this.quizLastQuestion) {
                socket.emit("waiting_for_tickets", "")
                quizLastQuestion = false
                waitingForTickets = true
            }
        }

        socket.on("bonus_question"){
            quizBonusQuestion = true
        }

        socket.on("last_question"){
            quizLastQuestion = true
        }

        socket.on("answer_breakdown", QuizAnswerListener(this))

        // Handles the ticket handout at the end of the quiz. A null argument, an empty string, an
        // empty array or bad JSON all show the same connection popup; a non-empty array marks
        // tickets as available, settles the stored reward count and appends the tickets to
        // ticList.
        socket.on("distributed_tickets") {
            if (it[0] != null) {
                val resJson = it[0].toString()
                if (resJson == "") {
                    CyreToHelper.popUpNoti("We couldn't distribute your tickets. Don't worry, your reward tickets at the beginning will be saved for the next game.", "Your connection was interrupted.", this)
                } else {
                    try {
                        val ticketsJSON = JSONArray(resJson)

                        if(ticketsJSON.length() > 0) {
                            ticAvailable = true

                            if(shouldUseRewardTickets) {
                                // Example: reward 12 and tickLimit 5 store 7 when overTicketLimit
                                // is set; without it the stored reward tickets drop to 0.
                                val availableRewardTickets = reward - tickLimit

                                if(overTicketLimit) db.child("users").child(userID).child("rewardTickets").setValue(availableRewardTickets)
                                else db.child("users").child(userID).child("rewardTickets").setValue(0)
                            }

                            // Tickets are appended to ticList, not replacing it, so a second
                            // delivery adds to the first.
                            for (i in 0..ticketsJSON.length() - 1) {
                                ticList.add(ticketsJSON.get(i).toString())
                            }
                        }
                        else {
                            CyreToHelper.popUpNoti("We couldn't distribute your tickets. Don't worry, your reward tickets at the beginning will be saved for the next game.", "Your connection was interrupted.", this)
                        }
                    } catch (e: org.json.JSONException) {
                        CyreToHelper.popUpNoti("We couldn't distribute your tickets. Don't worry, your reward tickets at the beginning will be saved for the next game.", "Your connection was interrupted.", this)
                    }
                    // processRaffles runs for every non-empty reply, even after a failed parse,
                    // while showRaffleList below runs for any non-null reply, including an empty
                    // one.
                    this.processRaffles()
                }

                this.showRaffleList()
            } else {
                CyreToHelper.popUpNoti("We couldn't distribute your tickets. Don't worry, your reward tickets at the beginning will be saved for the next game.", "Your connection was interrupted.", this)
            }
        }

        socket.on("winning_number", BallsListener(this))

        socket.on("load_raffle_winner", RaffleWinnerListener(this))

        // The board is shown only when the argument is exactly "1"; other values do nothing.
        socket.on("show_raffle_winner") { it ->
            val show: String = it[0].toString()

            if(show == "1") this.showRaffleWinner()
        }

        socket.on("hide_raffle_winner") {
            this.hideRaffleWinner()
        }
        // Marks this player as a pot winner; wonTicket is set as well when ticketGame is true.
        socket.on("pot_winner") {
            this.iAmWinner = true
            wonGame = true
            if (ticketGame)
                wonTicket = true
        }
        socket.on("show_pot_winners", PotSignalListener(this))

        socket.on("update_viewer_count", ViewerCountListener(this))

        // Resets joinGameTime to 0 before closing, which makes the 60-minute check in onStart
        // close any later return to this screen.
        socket.on("close_game") { args ->
            System.out.println("QUIZ - CLOSE GAME SIGNAL")
            System.out.println("RESET HANG OUT TIME")
            val gamePrefs = applicationContext.getSharedPreferences("com.cyreto.android.gameData", Context.MODE_PRIVATE).edit()
            gamePrefs.putLong("joinGameTime", 0).apply()

            closeGame()
        }

        // The argument has to be a whole number; toInt throws on anything else.
        socket.on("bonus_placement") { args ->
            if (args[0] != null) {
                bonusPlace = args[0].toString().toInt()
            }
        }


    }

    /**
     * Builds the raffle view from ticList: a grid width and a row of empty balls sized by the
     * ticket length, then the ticket lists and adapter. The first ticket's length stands for all
     * tickets.
     */
    private fun processRaffles() {
        var ticketLength:Int = 0
        // tickets
        if (ticList.size > 0) {
            ticketLength = ticList[0].length
            // Ticket length sets the grid columns: 1 to 4 digits give 4 columns, 5 or 6 give 3,
            // longer tickets give 2.
            ticCols = when (ticketLength) {
                1, 2, 3, 4 -> 4
                5, 6 -> 3
                else -> 2
            }

            // balls
            if (ticketLength > 0) {

                // init Balls
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                val screenWidth = displayMetrics.widthPixels
            val defBallSize = CyreToHelper.dpToPx(60)
            // Balls shrink only for tickets longer than 6 digits that would not fit at the default
            // size. Example: if defBallSize is 150 px on a 1080 px screen, 8 digits need 1200 px,
            // so each ball is (1080 - 40) / 8 = 130 px.
            val ballSize = if (ticketLength > 6) {
                val screenFits = screenWidth - 40
                val result = screenFits / ticketLength

                if (ticketLength * defBallSize >= screenWidth) result else defBallSize
            } else {
                defBallSize
            }

                // clear ball container
                balls.clear()

                // show all balls
                val ctx = this
                runOnUiThread {
                    // Ball ids exist only for positions 0 to 9; balls past the tenth get no id.
                    for (a in 0..(ticketLength - 1)) {
                        val ball = FontFitTextView(ctx)


                        when (a) {
                            0 -> ball.setId(R.id.ball0)
                            1 -> ball.setId(R.id.ball1)
                            2 -> ball.setId(R.id.ball2)
                            3 -> ball.setId(R.id.ball3)
                            4 -> ball.setId(R.id.ball4)
                            5 -> ball.setId(R.id.ball5)
                            6 -> ball.setId(R.id.ball6)
                            7 -> ball.setId(R.id.ball7)
                            8 -> ball.setId(R.id.ball8)
                            9 -> ball.setId(R.id.ball9)
                        }

                        ball.layoutParams = ViewGroup.LayoutParams(ballSize, ballSize)
                        ball.background = ResourcesCompat.getDrawable(resources, R.drawable.empty_ball, null)
                        ball.gravity = Gravity.CENTER
                        ball.text = ""
                        ball.setTextColor(ResourcesCompat.getColor(resources, R.color.colorBallText, null))
                        ball.setTypeface(null, Typeface.BOLD)
                        // Stored at index a so later code can find the ball for digit position a.
                        balls.add(a, ball)
                        ballList.addView(balls[a])

                        YoYo.with(Techniques.BounceIn).duration(500).playOn(balls[a])
                    }
                }
            }
        }

        // comparing arrays (for marking the numbers that passed)
        ticOri = ticList
        ticFinal = ticList
        ticNums = ticList
        // ticPass starts empty and ticStill holds every ticket, so the first drawing shows every
        // ticket as still in play.
        ticPass = ArrayList()
        ticStill = ticList

        runOnUiThread {
            ticketsLbl.text = ticList.size.toString()
            ticBoard.layoutManager = GridLayoutManager(this, ticCols)
            // Passing current 0 means no digits are highlighted yet.
            val raffleAdapter = RaffleAdapter(ticFinal, ticPass, ticStill, 0)
            ticBoard.adapter = raffleAdapter
            raffleAdapter.notifyDataSetChanged()
        }
    }

    // =============== ACTIONS ================= //

    private fun popToRoot(ctx: Context) {
        val intent = Intent(ctx, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        ctx.startActivity(intent)
    }

    /**
     * Loads the signed-in user's record before the game goes on and runs callback once the data is
     * in place. A missing user returns to MainActivity instead; a late join hands the read to
     * GetUserInfoListener.
     */
    private fun getUserInfo(callback: () -> Unit) {
        val currentUser: FirebaseUser? = mAuth?.currentUser
        System.out.println("GET USER INFO")
        System.out.println("JOIN LATE STATUS")
        System.out.println(didJoinLate)

        if (currentUser == null) {
            this.popToRoot(this)
        }
        else {
            this.userID = currentUser.uid

            if(!didJoinLate) {
                val u = HashMap<String, String>()
                db = FirebaseDatabase.getInstance().reference
                db.child("users").child(userID).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError) {
                        finish()
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val children = dataSnapshot.children
                        children.forEach {
                            // Every child value becomes a string through toString, so numbers are
                            // stored as text and parsed back with toInt below.
                            u[it.key.toString()] = it.value.toString()
                        }

                        val rewardTickets = u["rewardTickets"]
                        if(rewardTickets != null) reward = rewardTickets.toString().toInt()

                        val activeSkips = u["activeSkips"]
                        if(activeSkips != null) {
                            this@GameActivity.activeSkips = activeSkips.toString().toInt()

                            if(this@GameActivity.activeSkips == 0) canUseSkip = true
                        }
                        else {
                            // No activeSkips entry: skipping is turned off and the count is 0.
                            canUseSkip = false
                            this@GameActivity.activeSkips = 0
                        }

                        // callback runs only after a successful read; a cancelled read finishes
                        // the activity instead.
                        callback()
                    }
                })
            }
            else {
                val u = HashMap<String, String>()
                db = FirebaseDatabase.getInstance().reference
                // For a late join the same single read is handed to GetUserInfoListener together
                // with the map and the callback.
                db.child("users").child(userID).addListenerForSingleValueEvent(GetUserInfoListener(this, u, callback))
            }
        }
    }

    // UI
    fun gameStatusQuiz() {
        runOnUiThread {
            if (!stillIn) {
                stillIcon.setTextColor(Color.DKGRAY)
            } else {
                stillIcon.setTextColor(Color.GREEN)
            }
            stillIcon.setShadowLayer(0.0F, 0.0F, 0.0F, Color.DKGRAY)
            onlineLbl.setTextColor(Color.DKGRAY)
            onlineLbl.setShadowLayer(0.0F, 0.0F, 0.0F, Color.DKGRAY)
            stillLbl.setTextColor(Color.DKGRAY)
            stillLbl.setShadowLayer(0.0F, 0.0F, 0.0F, Color.DKGRAY)
            onlineIcon.setTextColor(Color.DKGRAY)
            onlineIcon.setShadowLayer(0.0F, 0.0F, 0.0F, Color.DKGRAY)
        }
    }

    /**
     * The video style: white labels with a dark shadow so they stand out against the stream;
     * stillIcon stays green while the player is still in.
     */
    fun gameStatusVideo() {
        runOnUiThread {
            if (!stillIn) {
                stillIcon.setTextColor(Color.WHITE)
            } else {
                stillIcon.setTextColor(Color.GREEN)
            }
            stillIcon.setShadowLayer(5.0F, 5.0F, 5.0F, Color.DKGRAY)
            onlineLbl.setTextColor(Color.WHITE)
            onlineLbl.setShadowLayer(5.0F, 5.0F, 5.0F, Color.DKGRAY)
            stillLbl.setTextColor(Color.WHITE)
            stillLbl.setShadowLayer(5.0F, 5.0F, 5.0F, Color.DKGRAY)
            onlineIcon.setTextColor(Color.WHITE)
            onlineIcon.setShadowLayer(5.0F, 5.0F, 5.0F, Color.DKGRAY)
        }
    }

    // Votes
    private fun showVotes() {
        runOnUiThread(ShowVotesRunnable(this))
    }

    /**
     * Hiding is done by HideVotesRunnable on the UI thread, with callback passed along to it.
     */
    fun hideVotes(callback: () -> Unit) {
        runOnUiThread(HideVotesRunnable(this, callback))
    }

    private fun enableVoteBtns() {
        runOnUiThread {
            vote1.isEnabled = true
            vote2.isEnabled = true
        }
    }

    private fun disableVoteBtns() {
        runOnUiThread {
            vote1.isEnabled = false
            vote2.isEnabled = false
        }
    }

    /**
     * Clears percentages, full opacity and normal backgrounds, undoing what voteWinning and a tap
     * changed.
     */
    fun resetVoteUI() {
        runOnUiThread {
            votePercent1.text = ""
            votePercent2.text = ""
            votePercent1.alpha = 1.0f
            votePercent2.alpha = 1.0f
            vote1.alpha = 1.0f
            vote2.alpha = 1.0f
            vote1.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_normal, null)
            vote2.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_normal, null)
        }
    }

    /**
     * Gives the winning option the correct background and dims the other one with its percentage
     * to half opacity.
     */
    private fun voteWinning(vot: String) {
        runOnUiThread {
            if(vot == "yes") {
                vote1.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_correct, null)
                vote2.alpha = 0.5f
                votePercent2.alpha = 0.5f
            }
            else {
                vote2.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_correct, null)
                vote1.alpha = 0.5f
                votePercent1.alpha = 0.5f
            }
        }
    }

    /**
     * Taps do nothing unless the player is still in. A tap highlights the choice, emits it,
     * records it under votEvent when all ids are known, plays the click and disables both buttons
     * so only one choice is sent.
     */
    private fun voteSelection() {
        val v1 = vote1
        val v2 = vote2

        v1.setOnClickListener {
            if(stillIn) {
                v1.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_selected, null)
                votSelected = "yes"
                socket.emit("vote_selected", votSelected)

                if(quizID != "" && userID != "" && votEvent != "")
                    db.child("quizes").child(quizID).child(userID).child(votEvent).setValue(votSelected)

                mSoundPool.play(clickSoundId, 0.5f, 0.5f,1,0, 1.0f)
                disableVoteBtns()
            }
        }

        v2.setOnClickListener {
            if(stillIn) {
                v2.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_selected, null)
                votSelected = "no"
                socket.emit("vote_selected", votSelected)

                if(quizID != "" && userID != "" && votEvent != "")
                    db.child("quizes").child(quizID).child(userID).child(votEvent).setValue(votSelected)

                mSoundPool.play(clickSoundId, 0.5f, 0.5f,1,0, 1.0f)
                disableVoteBtns()
            }
        }
    }

    // Categories
    fun resetCatUI() {
        runOnUiThread {
            cate1.text = ""
            cate2.text = ""
            catePercent1.text = ""
            catePercent2.text = ""
            cate1.alpha = 1.0f
            cate2.alpha = 1.0f
            catePercent1.alpha = 1.0f
            catePercent2.alpha = 1.0f
            cate1.background = null
            cate2.background = null
            cateLbl.text = getString(R.string.selectCategoryTitle)

            val c1 = b10
            val c2 = b20
            c1.alpha = 1.0f
            c2.alpha = 1.0f
            c1.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_normal, null)
            c2.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_normal, null)
        }
    }

    fun enableCatBtns() {
        runOnUiThread {
            b10.isEnabled = true
            b20.isEnabled = true
        }
    }

    private fun disableCatBtns() {
        runOnUiThread {
            b10.isEnabled = false
            b20.isEnabled = false
        }
    }

    /**
     * Fades the category board in from transparent over 200 ms.
     */
    fun showCat() {
        runOnUiThread {
            val board = cateBoard
            board.alpha = 0.0f
            board.visibility = View.VISIBLE
            board.animate()
                    .alpha(1.0f)
                    .setDuration(200)
                    .setListener(ShowCatAnimatorListener(board))
        }
    }

    fun hideCat(callback: () -> Unit) {
        runOnUiThread(HideCatRunnable(this, callback))
    }

    /**
     * Switches the title to the winning text, marks the winning category and dims the other one
     * with its percentage.
     */
    private fun catWinning(cat: String) {
        runOnUiThread {
            cateLbl.text = getString(R.string.winningCategoryTitle)
            if(cat == "a") {
                cate1.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_correct, null)
                cate2.alpha = 0.5f
                catePercent2.alpha = 0.5f
            }
            else {
                cate2.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_correct, null)
                cate1.alpha = 0.5f
                catePercent1.alpha = 0.5f
            }
        }
    }

    /**
     * A tap highlights the category, emits its letter, writes its name under catEvent when every
     * id and the name are known, plays the click and disables both buttons.
     */
    private fun catSelection() {
        val c1 = b10
        val c2 = b20

        c1.setOnClickListener {
            c1.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_selected, null)
            catSelected = "a"
            socket.emit("cat_selected", catSelected)

            if(quizID != "" && userID != "" && catEvent != "" && cat1 != "")
                db.child("quizes").child(quizID).child(userID).child(catEvent).setValue(cat1)

            mSoundPool.play(clickSoundId, 0.5f, 0.5f,1,0, 1.0f)
            disableCatBtns()
        }

        c2.setOnClickListener {
            c2.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_selected, null)
            catSelected = "b"
            socket.emit("cat_selected", catSelected)

            if(quizID != "" && userID != "" && catEvent != "" && cat2 != "")
                db.child("quizes").child(quizID).child(userID).child(catEvent).setValue(cat2)

            mSoundPool.play(clickSoundId, 0.5f, 0.5f,1,0, 1.0f)
            disableCatBtns()
        }
    }

    // Quiz
    fun resetQuizUI() {
        this.quizQuest = ""
        this.quizA1 = ""
        this.quizA2 = ""
        this.quizA3 = ""
        this.quizA4 = ""
        this.quizNumAnswers = "4"
        this.quizTimer = "10"
        this.quizLogo = ""
        this.quizCate = ""
        this.quizEvent = ""

        runOnUiThread {
            answer1.text = ""
            answer2.text = ""
            answer3.text = ""
            answer4.text = ""
            percent1.text = ""
            percent2.text = ""
            percent3.text = ""
            percent4.text = ""
            percent1.visibility = View.INVISIBLE
            percent2.visibility = View.INVISIBLE
            percent3.visibility = View.INVISIBLE
            percent4.visibility = View.INVISIBLE
            aGroup3.visibility = View.VISIBLE
            aGroup4.visibility = View.VISIBLE
            question.text = ""
            val a1 = b1
            val a2 = b2
            val a3 = b3
            val a4 = b4
            a1.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_normal, null)
            a2.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_normal, null)
            a3.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_normal, null)
            a4.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_normal, null)
        }
    }

    /**
     * Fills the question views, loads the sponsor logo (or the default logo when quizLogo is
     * empty), then starts the timer, enables the buttons and fades the board in, all on the UI
     * thread.
     */
    private fun loadQuizUI() {
        runOnUiThread {
            when(quizNumAnswers) {
                "2"-> {
                    aGroup3.visibility = View.GONE
                    aGroup4.visibility = View.GONE
                }
                "3"-> {
                    aGroup4.visibility = View.GONE
                }
            }

            answer1.text = quizA1
            answer2.text = quizA2
            answer3.text = quizA3
            answer4.text = quizA4
            question.text = quizQuest

            if(quizLogo != "") Glide.with(this.applicationContext).load(quizLogo).into(sponsorBtn)
            else sponsorBtn.setImageResource(R.drawable.logo200)

            startTimer()
            enableQuizBtns()
            showQuiz()
        }
    }

    /**
     * Turns the four counts into percentages and animates them. Example: counts 3, 1, 0, 0 make a
     * total of 4, so per1 = floor(75.0) = 75, per2 = 25, per3 = 0, and per4 = 100 - 75 - 25 - 0 =
     * 0; per4 takes whatever is left so the four add up to 100.
     */
    fun loadResultQuizUI() {
        var per1: Int
        var per2: Int
        var per3: Int
        var per4: Int
        val p1: Float = quizP1.toFloat()
        val p2: Float = quizP2.toFloat()
        val p3: Float = quizP3.toFloat()
        val p4: Float = quizP4.toFloat()

        val totalP: Float = p1 + p2 + p3 + p4
        // A total of 0 shows 0 for every option and avoids dividing by zero.
        if(totalP > 0) {
            per1 = (Math.floor((quizP1.toDouble() / totalP.toDouble()) * 100)).roundToInt()
            per2 = (Math.floor((quizP2.toDouble() / totalP.toDouble()) * 100)).roundToInt()
            per3 = (Math.floor((quizP3.toDouble() / totalP.toDouble()) * 100)).roundToInt()
            per4 = 100 - per1 - per2 - per3
        }
        else {
            per1 = 0
            per2 = 0
            per3 = 0
            per4 = 0
        }

        runOnUiThread {
            percent1.visibility = View.VISIBLE
            percent2.visibility = View.VISIBLE
            percent3.visibility = View.VISIBLE
            percent4.visibility = View.VISIBLE
            // Buttons are turned off before the board is shown, so the results cannot be answered.
            this.disableQuizBtns()
            this.showQuiz()

            percentAnimation(percent1, per1)
            percentAnimation(percent2, per2)
            percentAnimation(percent3, per3)
            percentAnimation(percent4, per4)
        }
    }

    /**
     * Builds a new LinearTimer for each question, lasting quizTimer seconds, whose ticks play the
     * countdown sound, change the bar colour and update points.
     */
    private fun startTimer() {
        val timerInt = quizTimer.toLong() * 1000
        // Fraction of the timer after which the countdown sound plays, leaving 4 seconds: a 10 s
        // timer gives 1 - 4/10 = 0.6.
        val intervalPlay: Double = 1 - 4/quizTimer.toDouble()
        var soundPlayed = false
        timerBox.setInitialColor(Color.DKGRAY)
        timerBox.setProgressColor(Color.GREEN)

        timer = LinearTimer.Builder()
                .linearTimerView(timerBox)
                .duration(timerInt)
                .timerListener(object : LinearTimer.TimerListener{
                    override fun animationComplete() {
                        System.out.println("TIMER COMPLETED")
                    }

                    override fun timerTick(tickUpdateInMillis: Long) {
                        val percent: Double = tickUpdateInMillis.toDouble() / timerInt.toDouble()

                        // soundPlayed makes sure the sound plays once per question even though
                        // many ticks pass the threshold.
                        if(percent > intervalPlay && !soundPlayed) {
                            System.out.println("Play count down time")
                            mSoundPool.play(timerSoundId, 0.3f, 0.3f,1,0, 1.0f)
                            soundPlayed = true
                        }

                        // The bar goes yellow above 0.4 of the timer, orange above 0.5 and red
                        // above 0.8.
                        if(percent > 0.8) {
                            timerBox.setProgressColor(Color.RED)
                        }
                        else if(percent > 0.5) {
                            timerBox.setProgressColor(Color.rgb(255, 165, 0))
                        }
                        else if(percent > 0.4) {
                            timerBox.setProgressColor(Color.YELLOW)
                        }

                        // Ticks up to 0.4 of the timer are worth 3, up to 0.79 worth 2, after that
                        // 1. With a streakTickets value above 1 and no late join the tiers become
                        // streakTickets times 3, 2 or 1, e.g. streakTickets 2 at 0.5 gives 4.
                        if (streakTickets > 1 && !didJoinLate){
                            points =  if (percent <= 0.4){
                                streakTickets * 3
                            } else if (percent > 0.4 && percent <= 0.79){
                                streakTickets * 2
                            }else{
                                streakTickets
                            }
                            System.out.println("Streak Point: " + points)
                            System.out.println("percent: " + percent)
                        }else{
                            points =  if(percent <= 0.4)3
                            else if(percent > 0.4 && percent <= 0.79)2
                            else 1
                        }

                    }

                    override fun onTimerReset() {
                        System.out.println("TIMER RESET")
                    }

                })
                .build()

        timer.startTimer()
    }

    /**
     * Sets the views directly without runOnUiThread, so callers must already be on the UI thread;
     * loadQuizUI and loadResultQuizUI call these inside runOnUiThread, and the click paths run
     * there anyway.
     */
    private fun enableQuizBtns() {
        b1.isEnabled = true
        b2.isEnabled = true
        b3.isEnabled = true
        b4.isEnabled = true
        skipBtn.isEnabled = true
    }

    private fun disableQuizBtns() {
        b1.isEnabled = false
        b2.isEnabled = false
        b3.isEnabled = false
        b4.isEnabled = false
        skipBtn.isEnabled = false
    }

    /**
     * Hides every board first so that only the quiz board fades in, then switches the status
     * labels to the quiz style.
     */
    private fun showQuiz() {
        hideAll()
        runOnUiThread {
            quizBoard.alpha = 0.0f
            quizBoard.visibility = View.VISIBLE
            quizBoard.animate()
                    .alpha(1.0f)
                    .setDuration(aniDuration)
                    .setListener(ShowQuizAnimatorListener(quizBoard))
        }

        this.gameStatusQuiz()
    }

    /**
     * Fades the quiz board out from full opacity and switches the status labels back to the video
     * style.
     */
    private fun hideQuiz() {
        runOnUiThread {
            val board = quizBoard
            board.alpha = 1.0f
            board.animate()
                    .alpha(0.0f)
                    .setDuration(aniDuration)
                    .setListener(HideQuizAnimatorListener(board))
        }
        this.gameStatusVideo()
    }

    /**
     * Each answer button records that the player answered, highlights itself, stores its letter a
     * to d and hands over to clickUI.
     */
    private fun answerSelection() {
        val a1 = b1
        val a2 = b2
        val a3 = b3
        val a4 = b4


        a1.setOnClickListener{
            didIAnswer = true
            a1.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_selected, null)
            quizSelected = "a"
            clickUI()
        }

        a2.setOnClickListener{
            didIAnswer = true
            a2.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_selected, null)
            quizSelected = "b"
            clickUI()
        }

        a3.setOnClickListener{
            didIAnswer = true
            a3.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_selected, null)
            quizSelected = "c"
            clickUI()
        }

        a4.setOnClickListener{
            didIAnswer = true
            a4.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_selected, null)
            quizSelected = "d"
            clickUI()
        }

        skipBtn.setOnClickListener{
            skipBtnPressed()
        }
    }

    /**
     * Submits the answer, then disables the buttons so only one answer is sent per question.
     */
    private fun clickUI() {
        saveTheAnswer()
        disableQuizBtns()
        mSoundPool.play(clickSoundId, 0.5f, 0.5f,1,0, 1.0f)
    }

    /**
     * Records and submits the chosen answer; what gets emitted next depends on the server's
     * verdict in the ack.
     */
    private fun saveTheAnswer() {
        // Freezes the ticket value at the moment of the click, since later ticks keep changing
        // points.
        chooseWithSeconds = points
        System.out.println("Point after click: $chooseWithSeconds ")

        var answerText= ""
        when(quizSelected) {
            "a" -> {
                answerText = CyreToHelper.removeCharsFirebase(quizA1)
            }
            "b" -> {
                answerText = CyreToHelper.removeCharsFirebase(quizA2)
            }
            "c" -> {
                answerText = CyreToHelper.removeCharsFirebase(quizA3)
            }
            "d" -> {
                answerText = CyreToHelper.removeCharsFirebase(quizA4)
            }
        }

        // The answer is written under quizEvent only when the ids, the event and the answer text
        // are all non-empty.
        if(quizID != "" && userID != "" && quizEvent != "" && answerText != "") {
            System.out.println("QUIZ - SAVE THE ANSWER TO DB")
            db.child("quizes").child(quizID).child(userID).child(quizEvent).setValue(answerText)
        }

        System.out.println("QUIZ - USER SELECTED $quizSelected")
        // The ack carries the verdict: "1" means correct, any other value is handled as wrong.
        socket.emit("answer_submitted", arrayOf(quizSelected), Ack {
            val answer = it[0].toString()
            System.out.println("QUIZ - USER ANSWER STATUS $answer")
            if (answer == "1") {
                answerCorrect += 1
                // A correct bonus answer sends 0 won tickets together with the current count.
                if (quizBonusQuestion) {
                    isBonusCorrect = true
                    val bonusTickets = 0
                    socket.emit("won_tickets", arrayOf(bonusTickets, tickets), BonusTicketsAck)
                } else {
                    // Example: 4 tickets and a click worth 3 send [3, 7, 1, "a"] while still in,
                    // or [3, 7, 0, "a"] after elimination.
                    var wonTickets = tickets + chooseWithSeconds
                    if(stillIn)
                        socket.emit("won_tickets", arrayOf(chooseWithSeconds, wonTickets, 1, quizSelected), WonTicketsStillInAck)
                    else
                        socket.emit("won_tickets", arrayOf(chooseWithSeconds, wonTickets, 0, quizSelected), WonTicketsOutAck)
                }
            }
            else {
                System.out.println("SOCKET === INCORRECT, SUBMIT FINAL DATA")
                // A wrong answer sends the chosen letter and the current ticket count.
                socket.emit("answered_question", arrayOf(quizSelected, tickets), WrongAnswerAck)
            }
        })

        mSoundPool.play(clickSoundId, 0.5f, 0.5f,1,0, 1.0f)
    }

    /**
     * Marks the button for quizCorrect with the correct background and shakes it; any other value
     * changes nothing.
     */
    fun updateCorrectAnswer() {
        runOnUiThread {
            val a1 = b1
            val a2 = b2
            val a3 = b3
            val a4 = b4
            when (this.quizCorrect) {
                "a" -> {
                    a1.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_correct, null)

                    YoYo.with(Techniques.Shake)
                            .duration(1000)
                            .playOn(a1)
                }
                "b" -> {
                    a2.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_correct, null)

                    YoYo.with(Techniques.Shake)
                            .duration(1000)
                            .playOn(a2)
                }
                "c" -> {
                    a3.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_correct, null)

                    YoYo.with(Techniques.Shake)
                            .duration(1000)
                            .playOn(a3)
                }
                "d" -> {
                    a4.background = ResourcesCompat.getDrawable(resources, R.drawable.quest_correct, null)

                    YoYo.with(Techniques.Shake)
                            .duration(1000)
                            .playOn(a4)
                }
            }
        }
    }

    /**
     * Set when a skip is sent and cleared by reveal_question.
     */
    var didTapSkip = false
    /**
     * A skip needs skips in stock, skipping allowed, no bonus question and the player still in. It
     * then writes "SKIPPED" under quizEvent and sends the letter "e" as the answer; SkipBtnAck
     * handles the reply.
     */
    private fun skipBtnPressed() {
        if(this.activeSkips > 0 && canUseSkip && !quizBonusQuestion && stillIn) {
            System.out.println("SKIP PRESSED")
            didTapSkip = true

            if(userID != "" && quizID != "" && quizEvent != "") {
                disableQuizBtns()

                db.child("quizes").child(quizID).child(userID).child(quizEvent).setValue("SKIPPED")

                socket.emit("answer_submitted", arrayOf("e"), SkipBtnAck(this))
            }
        }
        else {
            // When refused, the message depends only on the count: 0 skips says none are
            // available, any other count says skips are no longer allowed.
            runOnUiThread {
                if(this.activeSkips == 0) CyreToHelper.showNoti("No Skips Available", "You currently have no skips!", R.color.colorError, this)
                else CyreToHelper.showNoti("No Skips Allowed", "You are no longer permitted to use skips this game.", R.color.colorError, this)
            }
        }
    }

    /**
     * One podium entry: player name, amount as text and image link, shown by PotAdapter.
     */
    class Pot(name: String, amount: String, image: String) {
        var name: String? = name
        var amount: String? = amount
        var image: String? = image
    }

    fun showPot() {
        hideAll()

        runOnUiThread {
            val pot = podiumBoard
            pot.alpha = 0.0f
            pot.visibility = View.VISIBLE
            pot.animate()
                    .alpha(1.0f)
                    .setDuration(aniDuration)
                    .setListener(ShowPotAnimatorListener())

            this.gameStatusVideo()
        }
    }

    fun hidePot() {
        runOnUiThread {
            val board = podiumBoard
            board.alpha = 1.0f
            board.animate()
                    .alpha(0.0f)
                    .setDuration(aniDuration)
                    .setListener(HidePotAnimatorListener(board))

            this.gameStatusVideo()
        }
    }

    /**
     * Shows pot winners in a RecyclerView list, one pot_item row per entry in potList.
     */
    class PotAdapter(var potList: ArrayList<Pot>) : RecyclerView.Adapter<PotAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.pot_item, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return potList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.name.text = potList[position].name
            val amt: String
            // Money games show "$" plus the amount; ticket games round it to the nearest whole
            // number, e.g. "12.6" becomes "13.0 tickets".
            if(!ticketGame)
                amt = "$" + (potList[position].amount as String)
            else
                amt = Math.rint(potList[position].amount?.toFloat()?.toDouble()!!).toFloat().toString() + " tickets"
            holder.amount.text = amt

            if (potList[position].image != "" && potList[position].image != "http://") {
                Glide.with(holder.photo.context).load(potList[position].image).into(holder.photo)
            } else {
                holder.photo.setImageResource(R.drawable.profile)
            }
        }

        class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
            val name: TextView = itemView.findViewById(R.id.potUserName)
            val amount: TextView = itemView.findViewById(R.id.potUserAmount)
            val photo: CircleImageView = itemView.findViewById(R.id.potUserPhoto)
        }
    }

    /**
     * Updates the ticket lists after the first currentCount digits, current, have been drawn.
     * Example: tickets 123, 145 and 200 with current "1" and count 1 leave 123 and 145 still in
     * and move 200 to pass; a ticket equal to current triggers the win write, popup and
     * winner_winner emit.
     */
    fun ticCalc(current: String, currentCount: Int, callback: () -> Unit) {
        ticFinal = ArrayList()
        ticStill = ArrayList()
        ticPass = ArrayList()

        System.out.println("START CHECKING")
        if(ticOri.size > 0) {
            for(n in ticOri) {
                if(currentCount <= n.length) {
                    if(n.subSequence(0, currentCount) == current) {
                        if(ticNums.contains(current)) {
                            if(userID != "" && quizID != "") {
                                db = FirebaseDatabase.getInstance().reference
                                db.child("quizes").child(quizID).child(userID).child("raffle_winners").setValue("1")
                            }

                            val wonRaffleTxt = getString(R.string.wonRaffleTxt)
                            CyreToHelper.popUpNoti(wonRaffleTxt, "You Won!! ", this)
                            socket.emit("winner_winner", arrayOf(userID), winnerWinnerAck)
                        }

                        // Sent once for each ticket still matching the drawn digits.
                        socket.emit("still_in_raffle", "")
                        ticStill.add(n)
                    } else ticPass.add(n)
                } else {
                    ticStill = ArrayList()
                    ticPass = ticOri
                }
            }
        }

        // Still tickets are listed before passed ones, so the grid shows the live tickets first.
        this.ticFinal.addAll(ticStill)
        this.ticFinal.addAll(ticPass)

        // When every ticket has passed, the label shows the next-time text; it is set directly, so
        // ticCalc must run on the UI thread.
        if(this.ticFinal.size == this.ticPass.size) {
            raffleTicketsLbl.text = getString(R.string.nextTimeTxt)
        }

        callback()
    }

    /**
     * Draws raffle tickets in a RecyclerView: tickets not in still get the passed background, the
     * rest get the normal one with the first current digits in green.
     */
    class RaffleAdapter(private var raffleList: ArrayList<String>, private var pass: ArrayList<String>, private var still: ArrayList<String>, private var current: Int) : RecyclerView.Adapter<RaffleAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.raffle_item, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return raffleList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if(!still.contains(raffleList[position])) {
                holder.tic.setBackgroundResource(R.drawable.raffle_ticket_pass)

                holder.tic.text = raffleList[position]
            } else {
                holder.tic.setBackgroundResource(R.drawable.raffle_ticket)

                val ticket = SpannableString(raffleList[position])
                // Example: current 2 on ticket "123" colours "12" green; current 0 colours
                // nothing.
                ticket.setSpan(ForegroundColorSpan(Color.GREEN), 0, current, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.tic.setText(ticket, TextView.BufferType.SPANNABLE)
            }
        }

        class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tic: TextView = itemView.findViewById(R.id.ticketLbl)
        }
    }

    /**
     * Hides the other boards, then fades in and slides up the raffle board over the video.
     */
    private fun showRaffleList() {
        hideAll()

        runOnUiThread {
            val rafDrawer = this.raffleDrawingBoard
            rafDrawer.alpha = 0.0f
            rafDrawer.visibility = View.VISIBLE
            rafDrawer.animate().alpha(1.0f)
                    .setDuration(aniDuration)
                    .setListener(ShowRaffleListAnimatorListener())

            YoYo.with(Techniques.SlideInUp)
                    .duration(1000)
                    .playOn(rafDrawer)
            this.gameStatusVideo()
        }
    }

    /**
     * Slides the raffle board down while fading it out; HideRaffleListAnimatorListener gets the
     * board to finish the hide.
     */
    fun hideRaffleList() {
        runOnUiThread {
            val rafDrawer = this.raffleDrawingBoard

            YoYo.with(Techniques.SlideOutDown)
                    .duration(1000)
                    .playOn(rafDrawer)
            rafDrawer.alpha = 1.0f
            rafDrawer.animate().alpha(0.0f)
                    .setDuration(aniDuration)
                    .setListener(HideRaffleListAnimatorListener(rafDrawer))

            this.gameStatusVideo()
        }
    }

    /**
     * Hides the other boards and fades the raffle winner board in.
     */
    private fun showRaffleWinner() {
        hideAll()
        runOnUiThread {
            val rafWin = this.raffleWinnerBoard
            rafWin.alpha = 0.0f
            rafWin.visibility = View.VISIBLE
            rafWin.animate().alpha(1.0f)
                    .setDuration(aniDuration)
                    .setListener(ShowRaffleWinnerAnimatorListener())
            this.gameStatusVideo()
        }
    }

    /**
     * Fades the raffle winner board out and restores the video style of the status labels.
     */
    private fun hideRaffleWinner() {
        runOnUiThread {
            val rafWin = this.raffleWinnerBoard
            rafWin.alpha = 1.0f
            rafWin.animate().alpha(0.0f)
                    .setDuration(aniDuration)
                    .setListener(HideRaffleWinnerAnimatorListener(rafWin))
            this.gameStatusVideo()
        }
    }

    /**
     * Divides by 1000 while the value is above 1000 and adds the matching suffix with one decimal.
     * Example: 1500000 becomes 1500 and then 1.5, so "1.5m"; exactly 1000 is not above 1000 and
     * comes back as "1000".
     */
    fun formatBigNum(number: Long): String {
        val suffix = arrayOf("", "k", "m", "b", "t")
        var size = number.toDouble()
        var i = 0

        while(size > 1000) {
            i++

            size /= 1000
        }

        return if(i > 0) BigDecimal(size).setScale(1, BigDecimal.ROUND_HALF_EVEN).toString() + suffix[i]
        else number.toString()
    }

    /**
     * Counts from 0 to toNum over 1.5 s; PercentAnimationUpdateListener writes each step into obj.
     */
    private fun percentAnimation(obj: TextView, toNum: Int) {
        val animator = ValueAnimator.ofInt(0, toNum)
        animator.duration = 1500
        animator.addUpdateListener(PercentAnimationUpdateListener(obj))
        animator.start()
    }

    /**
     * Hides all six boards at once without animation, so each show helper starts from a clean
     * screen.
     */
    fun hideAll() {
        runOnUiThread {
            quizBoard.visibility = View.GONE
            cateBoard.visibility = View.GONE
            voteBoard.visibility = View.GONE
            raffleDrawingBoard.visibility = View.GONE
            raffleWinnerBoard.visibility = View.GONE
            podiumBoard.visibility = View.GONE
        }
    }

    /**
     * Checks the internet and socket state and, for a non-zero status, shows a Lost Connection
     * dialog handled by GameStatusYesNoListener after refreshing the ticket label.
     */
    private fun gameStatus() {
        var status = 0 // 0 - ok, 1 - internet, 2 - socket

        if(CyreToHelper.isConnectingToInternet(this)) status = 1
        if(!socket.connected()) status = 2

        if(status != 0) {
            val content = "Looks like you lost connection to the server!  Would you like to continue with your reward tickets, or get them back and use them another time?"
            val yesnoListener = GameStatusYesNoListener(this)
            runOnUiThread {
                ticketsLbl.text = tickets.toString()
                val builder = AlertDialog.Builder(this)
                builder.setMessage(content).setTitle("Lost Connection!")
                        .setPositiveButton("Yes", yesnoListener)
                        .setNegativeButton("No", yesnoListener)
                builder.show()
            }
        }
    }
}
