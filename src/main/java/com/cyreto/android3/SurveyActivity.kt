/*
 * Runs a word-answer survey over a socket.io connection, with a banner ad and interstitial ads
 * between rounds. onCreate checks the signed-in Firebase user, then loads an interstitial, opens
 * the socket and wires the autocomplete field and buttons. Each socket connect refills the word
 * list behind the dropdown, and the opening interstitial's close or load failure calls startGame.
 * startGame fetches the questions, and loadQuest steps currentQuest through them, with each
 * submitted answer emitted before the next question. After the last question endSurvey shows a
 * dialog built from the server's answer, whose buttons go through showAdOr. The flags firstAd and
 * endGame decide what the ad listener does next.
 */
package com.cyreto.android3

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter

import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.cyreto.android3.helpers.CyreToHelper

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_survey.*

import org.json.JSONArray
import org.json.JSONObject

class SurveyActivity : AppCompatActivity() {
    lateinit var socket: Socket
    var hasLoaded = false
    /**
     * Set by every exit path before an ad is shown, so that the ad listener disconnects and
     * finishes instead of starting another round.
     */
    var endGame = false
    lateinit var mPublisherInterstitialAd: PublisherInterstitialAd
    private val mAuth: FirebaseAuth? = FirebaseAuth.getInstance()
    private lateinit var db: DatabaseReference
    private var uid: String = ""
    /**
     * Stays true until the opening interstitial closes or fails to load. While it is true,
     * onAdLoaded shows the ad at once; later ads only load and wait for showAdOr.
     */
    var firstAd = true
    /**
     * Filled on the socket's acknowledgement thread by getWordList; the dropdown adapter gets a
     * copy of it.
     */
    var wordsData = ArrayList<String>()
    /**
     * Holds the question texts in order, indexed by currentQuest.
     */
    private var surveyData = ArrayList<String>()
    /**
     * Starts at -1 because loadQuest increments before it reads. With 3 questions the calls show
     * indexes 0, 1 and 2, and the fourth call reaches 3 == size and ends the survey.
     */
    private var currentQuest = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey)

        mPublisherInterstitialAd = PublisherInterstitialAd(this)
        mPublisherInterstitialAd.adUnitId = "YOUR_AD_UNIT_ID"
        // One listener serves every interstitial, so its branches depend on firstAd and endGame
        // rather than on which call showed the ad.
        mPublisherInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                println("Reward Video was closed")
                // The opening ad starts the first round. After an exit choice the ad disconnects
                // and finishes. Any other closed ad came from the continue button and starts a new
                // round. Each path that stays on screen loads the next ad.
                if(firstAd) {
                    firstAd = false
                    loadInterstitialAd()
                    startGame()
                } else if (endGame) {
                    closeGame()
                    // finish runs on a timer thread 500 ms after the disconnect.
                    Timer().schedule(object : TimerTask() { override fun run() {finish() }}, 500)
                } else {
                    loadInterstitialAd()
                    startGame()
                }
            }
            override fun onAdLoaded() { // যখন বিজ্ঞাপন লোড করা হয়
                super.onAdLoaded()
                println("Ready to show the ad")
                if(firstAd) {
                    mPublisherInterstitialAd.show()
                }
            }
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                println("Reward Video was failed to load.")
                // The game still starts when the opening ad fails, after a 3-second wait. firstAd
                // is cleared so later failures take the branch below. A later ad is pre-loaded while
                // a round runs, so its failure starts nothing: the end dialog and the back button go
                // on without an ad.
                if(firstAd) {
                    firstAd = false
                    loadInterstitialAd()
                    Timer().schedule(object : TimerTask() { override fun run() { startGame() }}, 3000)
                } else if(endGame) {
                    closeGame()
                    Timer().schedule(object : TimerTask() { override fun run() {finish() }}, 500)
                }
            }
        }
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        // The quiz board stays hidden until getWordList gets an answer with arguments.
        runOnUiThread{quizBoard.visibility = View.GONE}
        // With no signed-in user, the callback never runs, so the socket, the listeners and the
        // ads here are never set up.
        getUserInfo { // get current user infomation, load interstitial Ad and set up the screen
            loadInterstitialAd()
            socketHandler()
            textDropdownSetup()
            btnHandler()
        }
    }

    override fun onStop() {
        super.onStop()
        println("STATE === ON STOP")
        // The socket is assigned only inside the getUserInfo callback, so a stop before the user
        // check completes must skip the disconnect.
        if (::socket.isInitialized) {
            socket.disconnect()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Back on screen (an interstitial closed, or the app came back): the socket that onStop
        // disconnected connects again, and its connect handler runs again.
        if (::socket.isInitialized) {
            socket.connect()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        println("STATE === ON DESTROY")
        if (::socket.isInitialized) {
            socket.disconnect()
        }
    }

    /**
     * Called before every finish that follows a game exit, so the server sees the disconnect.
     */
    fun closeGame() {
        if (::socket.isInitialized) {
            socket.disconnect()
        }
    }

    fun startGame() { // fetch the survey, then show the first question
        println("START GAME ===")
        getSurvey {
            // Resets the index so that the next loadQuest shows question 0.
            currentQuest = -1
            loadQuest()
        }
    }

    private fun getUserInfo(callback: () -> Unit) { // check the signed-in user and chain a callback
        println("GET USER INFO")
        // A null FirebaseAuth is treated the same as no signed-in user.
        val currentUser = mAuth?.currentUser // check if user's logged in
        if (currentUser == null) { // if not pop to root
            // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing MainActivity in the
            // stack, which would include this one.
            popToRoot(this)
        } else { // current user, get their uid
            uid = currentUser.uid
            db = FirebaseDatabase.getInstance().reference
            // load userinfo from firebase and get callback
            db.child("users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    // A cancelled read finishes the activity, and the setup callback never runs.
                    finish()
                }
                // The snapshot is not read; any completed read lets setup go on.
                override fun onDataChange(dataSnapshot: DataSnapshot) { callback() } // chain call back load user info
            })
        } // end if
    }

    private fun textDropdownSetup() {
        // Set on Click Listener to recommended
        survey_answer.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            submitBtn.visibility = View.VISIBLE
            // dismiss the keyboard
            val view = this.currentFocus
            if (view != null) {
                val imm = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                adView.visibility = View.VISIBLE
            }
        }
        // Show the dropdown list when the TextView is clicked
        survey_answer.setOnClickListener { 
            println("FOCUS CHANGE")
            // Suggestions open only for non-empty text, and the banner is hidden while the user
            // types.
            if (survey_answer.text.toString() != "") survey_answer.showDropDown()
            adView.visibility = View.GONE
        }
        survey_answer.addTextChangedListener(object : TextWatcher {
            // Holds the text length before each edit. For example, "cat" becoming "ca" gives len 3
            // and s.length 2, so the button hides. A longer edit keeps the button visible.
            var len = 0
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                len = s.length
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable) {
                if (s.length < len) { // if the user deleted text, hide the submit button
                    submitBtn.visibility = View.GONE
                }
            }
        })
        survey_answer.setImeActionLabel("Choose", KeyEvent.KEYCODE_ENTER)
    }

    fun getWordList(callback: () -> Unit) {
        // Runs 3 seconds after connect, on a timer thread. The acknowledgement then arrives on the
        // socket's thread, which is why UI changes go through runOnUiThread.
        Timer().schedule(object : TimerTask() { // wait 3 second
            override fun run() {
                socket.emit("join_survey", "1", Ack { args ->
                    println("WORD LIST === QUERY DATA")
                    if (args != null) {
                        try {
                            // The server's answer is expected to look like
                            // {"word_list":["a","b"]}, which yields wordsData [a, b] before the
                            // callback builds the adapter.
                            val obj = JSONObject(args[0].toString())
                            val word_list = JSONArray(obj.get("word_list").toString())
                            // A reconnect asks again; the answer replaces the list.
                            wordsData.clear()
                            // With an empty array the range 0..-1 is empty, so no words are added
                            // and the callback still runs.
                            for (i in 0..(word_list.length() - 1)) {
                                wordsData.add(word_list.get(i).toString())
                            }
                            println(wordsData)
                            callback()
                        } catch (e: org.json.JSONException) {
                            println("WORD LIST === CAN NOT READ")
                            closeGame()
                            finish()
                        }
                        // Runs after the catch as well, so the board is shown even while a parse
                        // error is finishing the activity.
                        this@SurveyActivity.runOnUiThread{
                            quizBoard.visibility = View.VISIBLE
                        }
                        hasLoaded = true
                    } else {
                        // With no arguments the adapter is built from the previous list, and the
                        // board stays hidden.
                        println("WORD LIST === NULL")
                        callback()
                    }
                })
            }
        }, 3000)
    }

    private fun getSurvey(callback: () -> Unit) {
        // The answer is expected to be an array whose first object carries "questions". For
        // example, [{"questions":["Q1","Q2"]}] appends Q1 and Q2.
        socket.emit("get_survey", "1", Ack { args ->
            println("SURVEY === QUERY QUESTIONS")
            if (args != null) {
                try {
                    val rawData = JSONArray(args[0].toString())
                    val obj = JSONObject(rawData.get(0).toString())
                    val questions = JSONArray(obj.get("questions").toString())
                    for (i in 0..(questions.length() - 1)) {
                        surveyData.add(questions.get(i).toString())
                    }
                    println(surveyData)
                    callback()
                } catch (e: org.json.JSONException) {
                    println("SURVEY === CAN NOT READ")
                    // The callback still runs after a parse error or null arguments. With no
                    // questions, loadQuest finds 0 == size and goes straight to endSurvey.
                    callback()
                }
                hasLoaded = true
            } else {
                println("SURVEY === NULL")
                callback()
            }
        })
    }

    private fun btnHandler() {
        // Blank text is ignored. The answer is sent with the current index before loadQuest
        // advances it, so the index is the one of the question answered. The empty Ack means the
        // next question does not wait for the server.
        submitBtn.setOnClickListener {
            val ans = survey_answer.text.toString()
            if(ans != "") {
                println("ANSWER: " + ans)
                socket.emit("submit_answer", arrayOf<Any>(ans, currentQuest), Ack {  })
                loadQuest()
            }
        }
        backBtn.setOnClickListener {
            // The flag is set before showAdOr so that the closed ad takes the finishing branch.
            endGame = true
            showAdOr {
                closeGame()
                finish()
            }
        }
    }

    /**
     * Called from the survey acknowledgement on the socket thread and from the submit click on the
     * UI thread, so every view change is posted through runOnUiThread.
     */
    private fun loadQuest() {
        currentQuest = currentQuest + 1
        this@SurveyActivity.runOnUiThread{
            survey_answer.setText("")
            submitBtn.visibility = View.GONE
        }
        if(currentQuest == surveyData.size) { // end the game
            println("END SURVEY")
            endSurvey {

            }
        } else { // load the quest
            println("NEXT QUESTION")
            this@SurveyActivity.runOnUiThread{
                question.setText(surveyData[currentQuest])
                surveyNum.setText((currentQuest + 1).toString())
                // Each question refocuses the field and raises the keyboard, and the banner is
                // hidden until a suggestion is picked.
                survey_answer.isFocusable = true
                survey_answer.requestFocus()
                val view = this.currentFocus
                (getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, 0)
                adView.visibility = View.GONE
            }
        }

    }

    /**
     * Clears the index and the questions before asking the server, so the next startGame builds a
     * fresh list. The answer is expected as [{"cont","title","body","exit"}]. A cont of "0" offers
     * only the exit button; any other value becomes the continue button's label.
     */
    private fun endSurvey(callback: () -> Unit) {
        currentQuest = -1
        surveyData.clear()
        socket.emit("end_survey", "1", Ack { args ->
            println("SURVEY === QUERY QUESTIONS")
            if (args != null) {
                try {
                    val rawData = JSONArray(args[0].toString())
                    val obj = JSONObject(rawData.get(0).toString())
                    println(obj)
                    if(obj.get("cont").toString() != "0") { // next round exist
                        val title = obj.get("title").toString()
                        val body = obj.get("body").toString()
                        val cont = obj.get("cont").toString()
                        val exit = obj.get("exit").toString()
                        this@SurveyActivity.runOnUiThread{
                            val builder = AlertDialog.Builder(this@SurveyActivity)
                            builder.setTitle(title).setMessage(body)
                                    .setPositiveButton(cont){ dialog, id ->
                                        println("REQUEST FOR THE NEXT GAME")
                                        // Both buttons show the interstitial when one is loaded.
                                        // onAdClosed then starts a new round or, with endGame set,
                                        // disconnects and finishes. Without a loaded ad they do
                                        // the same at once.
                                        showAdOr {
                                            loadInterstitialAd()
                                            startGame()
                                        }
                                    }
                                    .setNegativeButton(exit) { dialog, id ->
                                        println("QUIT THE GAME")
                                        endGame = true
                                        showAdOr {
                                            closeGame()
                                            finish()
                                        }
                                    }
                            builder.show()
                        }
                    } else { // only the exit option
                        val title = obj.get("title").toString()
                        val body = obj.get("body").toString()
                        val exit = obj.get("exit").toString()
                        this@SurveyActivity.runOnUiThread{
                            val builder = AlertDialog.Builder(this@SurveyActivity)
                            builder.setTitle(title).setMessage(body)
                                    .setNegativeButton(exit) { dialog, id ->
                                        println("QUIT THE GAME")
                                        endGame = true
                                        showAdOr {
                                            closeGame()
                                            finish()
                                        }
                                    }
                            builder.show()
                        }
                    }
                } catch (e: org.json.JSONException) {
                    println("END SURVEY === CAN NOT READ")
                    // On a parse error only the callback runs, and no dialog appears.
                    callback()
                }
            }
        })
    }

    private fun socketHandler() {
        println("=== TRY TO CONNECT ===")
        // Passes the uid set by getUserInfo, so this must run after that assignment.
        socket = CyreToHelper.socketSetup("https://appserver.example:3000/survey", true, uid)
        // Runs on each connect event, including the reconnect after onRestart, so the word list is
        // fetched again and the adapter is rebuilt each time.
        socket.connect().on(Socket.EVENT_CONNECT, Emitter.Listener {
            println("=== SOCKET CONNECTED ===")
            getWordList {
                this@SurveyActivity.runOnUiThread{
                    // Attach the AutocompleteTextView to its adapter, on a copy of the list, so a
                    // later answer on the socket thread never changes the shown one
                    val adapter = ArrayAdapter(this@SurveyActivity, android.R.layout.simple_dropdown_item_1line, ArrayList(wordsData))
                    survey_answer.setAdapter(adapter)
                    survey_answer.setThreshold(1)
                } // all further emit handle inside
            }
            // This is registered inside the connect handler, which runs on each connect event, so
            // the one from an earlier connect is dropped first.
            socket.off("go_home")
            socket.on("go_home", Emitter.Listener {
                finish()
            }) // server asks to leave the survey
        })
        // Both handlers only log; recovery is left to the connect handler.
        socket.on("reconnect", Emitter.Listener {
            println("=== SOCKET RECONNECTED ===")
        })
        socket.on("connect_error", Emitter.Listener {
            println("=== SOCKET ERROR ===")
            println(it)
        })
    }

    /**
     * Only starts MainActivity; this activity is not finished here.
     */
    private fun popToRoot(context: Context) { // pop to root
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }

    /**
     * Called after each ad closes or fails so that one is ready for the next showAdOr. onAdLoaded
     * shows it on its own only while firstAd is true.
     */
    fun loadInterstitialAd() {
        mPublisherInterstitialAd.loadAd(PublisherAdRequest.Builder().build())
    }

    // Shows the loaded interstitial, whose onAdClosed goes on; without a loaded one, goes on at once.
    private fun showAdOr(goOn: () -> Unit) {
        // isLoaded is false while a load is still pending or after it failed, so goOn runs at once
        // in those cases.
        if(mPublisherInterstitialAd.isLoaded) {
            mPublisherInterstitialAd.show()
        } else {
            goOn()
        }
    }
}
