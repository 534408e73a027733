/*
 * Shows the signed-in user's profile: it reads the user's record from Firebase Realtime Database,
 * fetches game stats over a Socket.IO connection, uploads a resized JPEG to Firebase Storage as
 * the profile photo, and lets the user name a referrer by code or username. onStart loads the
 * streak from shared preferences and hands off to getUserInfo, which sets uid and db and then
 * opens the socket; the socket's connect event requests the stats. The referral flow chains
 * single-value reads (own record, then checkValid, then isCheater), passing results through
 * activity fields, so each step must run only inside the previous step's callback.
 */
package com.cyreto.android3

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.Socket
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.mikepenz.iconics.view.IconicsButton
import com.cyreto.android3.helpers.CyreToHelper

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.RoundingMode
import java.text.DecimalFormat

import org.json.JSONException
import org.json.JSONObject

/**
 * Mutable fields hold the values that asynchronous database and socket callbacks pass to later
 * steps: earnings, the referral lookup results and the cheater flag.
 */
class ProfileActivity : AppCompatActivity() {

    /**
     * Reassigned to the database root by getUserInfo, the referral button, isCheater, checkValid
     * and the upload; getCode only reads it, so it depends on one of those having run first.
     */
    lateinit var db : DatabaseReference // Database
    private lateinit var storage: StorageReference
    /**
     * Every use goes through ?., so a null instance is handled like a signed-out user and routes
     * to MainActivity.
     */
    var mAuth: FirebaseAuth? = FirebaseAuth.getInstance()
    /**
     * Empty until getUserInfo or the referral button copies the current user's uid; the upload
     * does nothing while it is empty, and the referral writes need it non-empty.
     */
    var uid = ""
    /**
     * Set by checkValid from the referrer's UUID field and cleared at the start of each check; the
     * referral message is sent only when it is non-empty.
     */
    var refuuid = ""
    /**
     * Request code that pairs the image chooser launched in updateProfileImage with its result in
     * onActivityResult.
     */
    private val imgReqCode = 7
    /**
     * Assigned in onActivityResult just before uploadImageToFirebase reads it, so the lateinit is
     * set before any read.
     */
    private lateinit var filePathUri: Uri // URI for file
    /**
     * Created in socketHandler only after a signed-in user is found, so the lifecycle methods
     * check isInitialized before disconnecting.
     */
    private lateinit var socket: Socket

    /**
     * Sets up only the view wiring; data loading lives in onStart so it runs again each time the
     * screen becomes visible, for example after returning from the update or invite screens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        //Filter characters from referral code input
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            //only allow alphanumerics for referral codes
            val sb = StringBuilder(end - start)
            // Stays true only if every inserted character is a letter or digit, in which case
            // returning null tells the framework to accept the input unchanged.
            var keepOriginal = true
            for(i in start until end){
                var c = source[i]
                // Character.isLetter accepts any Unicode letter, not just ASCII; pasting "ab-12"
                // builds "ab12", sets keepOriginal to false and returns the filtered text.
                if(Character.isLetter(c) || Character.isDigit(c)){
                    sb.append(c)
                }else{
                    keepOriginal = false
                }
            }

            if(keepOriginal){
                null
            }else{
                // Spanned input (for example from a paste or an IME composition) keeps its
                // styling: spans over the first sb.length characters of the source range are
                // copied onto the filtered text starting at offset 0.
                if (source is Spanned) {
                    val sp = SpannableString(sb)
                    TextUtils.copySpansFrom(source, start, start + sb.length, null, sp, 0)
                    sp
                } else {
                    sb
                }
            }
        }

        // apply filter
        val referredInput = findViewById<EditText>(R.id.referredInput)
        // setFilters replaces the whole filter array instead of appending, so this filter is the
        // only one on the view afterwards.
        referredInput.setFilters(arrayOf(filter))

        //Let the window extend beyond the screen edges
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // FLAG_LAYOUT_NO_LIMITS lets the layout draw under the status and navigation bars; the
            // flag is set only on KitKat and newer.
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }

        // setup button function
        btnHandler()
    }

    /**
     * Defaults to 1, the same value onStart falls back to when no streak has been saved.
     */
    var streak: Int = 1

    /**
     * Reads the "streak" key from the game-data preferences (1 if absent) and shows it, then
     * either sends a signed-out user to MainActivity or loads the profile and opens the socket.
     */
    override fun onStart() {
        super.onStart()
        //Pull shared preferences
        streak = applicationContext.getSharedPreferences("com.cyreto.android.gameData", Context.MODE_PRIVATE).getInt("streak", 1)

        // onStart already runs on the main thread, so runOnUiThread executes this block
        // immediately.
        runOnUiThread {
            val multiplierLbl = findViewById<TextView>(R.id.multiplierLbl)
            multiplierLbl.text = "${streak}"
        }

        // popToRoot starts MainActivity without calling finish() here.
        if(mAuth?.currentUser == null){
            popToRoot(this)
        }else{
            // socketHandler is passed as the callback so that it runs only after getUserInfo has
            // set uid, which the socket setup uses.
            getUserInfo {
                socketHandler()
            }
        }
    }

    // Disconnect socket when leaving profile activity
    override fun onStop() {
        // onStart builds a new socket on every visit and overwrites the field, so the current
        // connection is dropped here before that happens.
        super.onStop()
        println("PROFILE STOP")
        if (::socket.isInitialized) socket.disconnect()
    }

    /**
     * Repeats the disconnect for teardown; calling disconnect on an already closed socket comes
     * after onStop in the normal lifecycle.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::socket.isInitialized) socket.disconnect()
    }

    /**
     * Passes uid to CyreToHelper.socketSetup, so uid must already be set; each EVENT_CONNECT calls
     * getInfo, so the stats are requested again on every new connection, while the remaining
     * handlers only log.
     */
    private fun socketHandler(){

        socket = CyreToHelper.socketSetup(
                "https://app.example:3000/profile",
                true,
                uid
        )

        socket.connect().on(Socket.EVENT_CONNECT) {
            println("Socket connected ::: Profile")
            getInfo()
        }.on(Socket.EVENT_RECONNECT) {
            println("Socket reconnected")
        }.on(Socket.EVENT_DISCONNECT) {
            println("Socket Disconnected ::: Profile")
            println(it[0])
        }.on(Socket.EVENT_CONNECT_TIMEOUT) {
            println("Socket connection timeout")
            println(it[0])
        }.on(Socket.EVENT_CONNECT_ERROR) {
            println("Socket connection error")
            println(it[0])
        }.on(Socket.EVENT_ERROR) {
            println("Socket event error")
            println(it[0])
            println(it[0].toString())
        }
    }

    // Get profile info
    private fun getInfo(){
        println("Get stat data")

        println("EMIT TO SERVER")
        socket.emit(
                "get_stats", arrayOf<Any>(), Ack {
            println(it[0])

            // A null first argument means no reply payload, so the labels keep their current text.
            if(it[0] != null){
                val data = it[0].toString()
                try {

                    // Keeps only the text between the first "{" and the last "}", so a reply such
                    // as [{"games_won":3}] becomes {"games_won":3} before it is parsed.
                    val start = data.indexOf("{")
                    val end = data.lastIndexOf("}") + 1
                    val trimmed = data.substring(start,end)

                    val jObj = JSONObject(trimmed)

                    // Each read supplies a display default ("", "0" or "0%") as the last argument,
                    // so a missing key still fills its label.
                    val referrals = CyreToHelper.getVal(jObj,"referrals","")
                    val gamesWon = CyreToHelper.getVal(jObj, "games_won","0")
                    val gamesPlayed = CyreToHelper.getVal(jObj, "games_played", "0")
                    val percentCorrect = CyreToHelper.getVal(jObj, "percent_correct", "0%")

                    // The pattern "#.##" with CEILING rounds up to at most two decimals and drops
                    // trailing zeros, so 12.341 shows as "12.35" and 5.0 shows as "5".
                    val df =  DecimalFormat("#.##")
                    df.roundingMode = RoundingMode.CEILING
                    df.roundingMode = RoundingMode.CEILING

                    runOnUiThread{
                        findViewById<TextView>(R.id.referralLbl).text = referrals
                        findViewById<TextView>(R.id.totalGamePlayedLbl).text = gamesPlayed
                        findViewById<TextView>(R.id.totalGameWonLbl).text = gamesWon
                        findViewById<TextView>(R.id.percentCorrectLbl).text = percentCorrect

                        println("TOTAL EARNING")
                        println(yourEarning + cEarning)

                        // cEarning and yEarning come from getUserInfo's database read; if this
                        // reply arrives before that read finishes, they are still 0.0 in the
                        // total.
                        findViewById<TextView>(R.id.totalWinnings).text = "$" + df.format(yourEarning+cEarning+yEarning)
                    }


                }catch(e: JSONException){
                    println("ERROR")
                }
            }
        }
        )
    }

    /**
     * Filled by getUserInfo's read of the user record; cEarning is also shown on its own as the
     * balance.
     */
    var userReward = 0
    var cEarning = 0.0
    var yEarning = 0.0

    // Get user info from the database
    private fun getUserInfo(callback: () -> Unit){
        val user = mAuth?.currentUser
        if(user == null){
            popToRoot(this)
        }else{
            // uid is assigned synchronously, before the listener is attached, so the callback that
            // follows can already use it.
            uid = user.uid
            println("USER INFO")
            println(uid)

            // Each top-level child becomes a string entry. A null value becomes the text "null"
            // through Kotlin's Any?.toString(), which is why later checks compare against "null".
            val data = mutableMapOf<String,String>()
            val database = FirebaseDatabase.getInstance()
            db = database.reference

            // One-time read of users/uid; the listener is not kept, so later database changes are
            // not reflected until onStart runs again.
            db.child("users").child(uid).addListenerForSingleValueEvent(object: ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {

                }

                override fun onDataChange(p0: DataSnapshot) {
                    val children = p0.children
                    val childList = children.toList()

                    for(userData in childList){
                        data.set(userData.key.toString(), userData.value.toString())
                    }

                    // Each field is guarded by hasChild so that missing keys fall back to "", "0"
                    // or 0.0; a stored rewardTickets of 25 becomes userReward 25 and the label
                    // "25".
                    val username = if (p0.hasChild("username")) data["username"].toString() else ""
                    val reward = if (p0.hasChild("rewardTickets")) data["rewardTickets"].toString() else "0"
                    userReward = Integer.parseInt(reward);
                    // The !! holds because hasChild being true means the loop above put that key
                    // into data; a stored 12.5 becomes cEarning 12.5.
                    cEarning = if (p0.hasChild("current_winnings")) data["current_winnings"]!!.toDouble() else 0.0
                    yEarning = if (p0.hasChild("yearly_winnings")) data["yearly_winnings"]!!.toDouble() else 0.0

                    //Pull referral code if available
                    if(p0.hasChild("referBy") && data["referBy"].toString() != "") {
                        getCode(data["referBy"].toString()) {
                            if (it != "") {
                                runOnUiThread{
                                    findViewById<TextView>(R.id.referredInput).run {
                                        if (it != "null") {
                                            text = it
                                        }
                                        isEnabled = false
                                    }

                                    findViewById<Button>(R.id.updateReferBtn).visibility = View.GONE
                                }
                            }
                        }
                    }

                    // Both a missing activeSkips key and a null value (which shows up as the text
                    // "null") are displayed as "0".
                    var skips = "0"
                    if (p0.hasChild("activeSkips")){
                        skips = data["activeSkips"].toString()
                        if(skips == "null") skips = "0"
                    }

                    runOnUiThread{

                        findViewById<TextView>(R.id.usernameLbl).run {
                            text = username
                        }

                        findViewById<TextView>(R.id.rewardLbl).run {
                            text = reward
                        }

                        val df =  DecimalFormat("#.##")
                        df.roundingMode = RoundingMode.CEILING
                        df.roundingMode = RoundingMode.CEILING

                        findViewById<TextView>(R.id.balanceLbl).run {
                            text = "$" + df.format(cEarning)
                        }

                        //skips
                        findViewById<TextView>(R.id.skipsLbl).run {
                            text = skips
                        }
                    }

                    if(p0.hasChild("photo") && data["photo"] != "" && data["photo"] != "http://"){
                        Glide.with(applicationContext)
                                .load(data["photo"])
                                .apply(RequestOptions()
                                        .placeholder(R.drawable.profile)
                                        .centerCrop())
                                .into(findViewById<CircleImageView>(R.id.profileImg))

                    }

                }
            })
            // Runs as soon as the listener is attached, not when the record arrives, so the socket
            // opens in parallel with the database read; only uid is guaranteed to be set by then.
            callback()
        }

    }

    // Get the display code of the referring user
    internal fun getCode(rId: String, callback: (String) -> Unit) {
        // The caller treats "" as no result, so a cancelled read changes nothing on screen.
        db.child("users").child(rId).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                return callback("");
            }

            override fun onDataChange(p0: DataSnapshot) {
                val children = p0.children
                val childList = children.toList()

                val data = mutableMapOf<String, String>()
                for (userData in childList) {
                    data.set(userData.key.toString(), userData.value.toString())
                }
                //Return user name, or referral code if no user name is set
                val name = if(p0.hasChild("username")){
                    data["username"]
                }else{
                    data["referCode"]
                }
                callback("$name");
            }

        })
    }


    /**
     * Called once from onCreate; every listener is attached here, and the data they depend on
     * (uid, db) is loaded later in onStart.
     */
    private fun btnHandler(){

        // show info noti
        findViewById<LinearLayout>(R.id.streakCell).setOnClickListener {
            // The three info cells each open a popup explaining their value and change no state.
            CyreToHelper.popUpNoti("This is your streak multiplier. For every question you answer correct, your tickets earned will be multiplied by this number", "Streak Multiplier", this)
        }

        // show info noti
        findViewById<LinearLayout>(R.id.rewardCell).setOnClickListener {
            CyreToHelper.popUpNoti("This is how many reward tickets you may start with in the next game.", "Reward Tickets", this)
        }

        // show info noti
        findViewById<LinearLayout>(R.id.skipCell).setOnClickListener {
            CyreToHelper.popUpNoti("There are your Skips! You can earn these from referring your friends to play! Use as many skips as you'd like before the push on questions!", "Skips", this)
        }

        //back button go back home
        findViewById<IconicsButton>(R.id.backBtn).setOnClickListener {
            finish()
        }

        // Log out button function
        findViewById<Button>(R.id.logoutBtn).setOnClickListener {
            // Signs out first so that MainActivity, reached with CLEAR_TOP, sees no current user.
            mAuth?.signOut()
            popToRoot(this)
        }

        //displays invite friends section
        findViewById<Button>(R.id.referBtn).setOnClickListener {
            val i = Intent(this, InviteFriendsActivity::class.java)
            startActivity(i)
        }

        // update button
        findViewById<Button>(R.id.updateBtn).setOnClickListener {
            val i = Intent(this, UpdateProfileActivity::class.java)
            startActivity(i)
        }

        // update profile image
        findViewById<IconicsButton>(R.id.updatePhotoBtn).setOnClickListener {
            updateProfileImage()
        }

        //update referrer button
        findViewById<Button>(R.id.updateReferBtn).setOnClickListener {

            // Disables and relabels the button right away to block repeat taps; each failure path
            // below restores isEnabled and the submitBtn text, while success hides the button.
            runOnUiThread{
                findViewById<Button>(R.id.updateReferBtn).run{
                    isEnabled = false
                    text = getString(R.string.loadingBtn)
                }
            }


            // Get signed-in user
            val user = mAuth?.currentUser
            if(user == null){
                popToRoot(this)
            }else{
                //valid user
                uid = user.uid
                println("USER INFO")
                println(uid)

                //Pull user info
                val data = mutableMapOf<String,String>()
                val database = FirebaseDatabase.getInstance()
                db = database.reference

                // Re-reads the user's own record instead of relying on what getUserInfo loaded, so
                // the already-referred check sees the stored value at the moment of submission.
                db.child("users").child(uid).addListenerForSingleValueEvent(object: ValueEventListener {
                    override fun onCancelled(p0: DatabaseError) {
                        CyreToHelper.showNoti(getString(R.string.somethingWrongTryAgain), R.color.colorError, this@ProfileActivity)
                        runOnUiThread{
                            findViewById<Button>(R.id.updateReferBtn).run{
                                isEnabled = true
                                text = getString(R.string.submitBtn)
                            }
                        }
                    }

                    override fun onDataChange(p0: DataSnapshot) {
                        val children = p0.children
                        val childList = children.toList()

                        for(userData in childList){
                            data.set(userData.key.toString(), userData.value.toString())
                        }

                        //return if user was already referred
                        if(p0.hasChild("referBy") && data["referBy"] != ""){
                            CyreToHelper.showNoti("You was already referred by someone.", R.color.colorError, this@ProfileActivity)

                            runOnUiThread{
                                findViewById<Button>(R.id.updateReferBtn).run{
                                    isEnabled = true
                                    text = getString(R.string.submitBtn)
                                }
                            }
                            return
                        }

                        //Trim referral code or return
                        var rCode = findViewById<EditText>(R.id.referredInput).text.toString().trim().toLowerCase()

                        // The code was already trimmed and lowercased, so "  AbC12 " is matched as
                        // "abc12"; an empty result stops here before any query.
                        if(rCode == "") {
                            CyreToHelper.showNoti("Referral Code is required.", R.color.colorError, this@ProfileActivity)

                            runOnUiThread{
                                findViewById<Button>(R.id.updateReferBtn).run{
                                    isEnabled = true
                                    text = getString(R.string.submitBtn)
                                }
                            }
                            return
                        }

                        //return if code was not valid
                        valid = true
                        // valid is reset to true just before this call because checkValid only
                        // ever sets it to false; the callback then reads valid, referredBy,
                        // refuuid and the three counters that checkValid filled in.
                        checkValid(rCode){

                            println("Update data")

                            // update referred by field
                            if(valid) {
                                // Adds the reward to the referrer's counters that checkValid read:
                                // rewardTickets 40, activeSkips 2 and totalReferralSkips 5 are
                                // written back as 140, 3 and 6. These are absolute values, not
                                // server-side increments.
                                rewardtickets += 100
                                activeSkips += 1
                                referSkips += 1

                                // referredBy stays empty when no non-self match was found, and uid
                                // is empty if no user was signed in, so neither case writes
                                // anything.
                                if (referredBy != "" && uid != "") {
                                    println("REFERRED BY $referredBy")

                                    // The rewards, the referBy link and the referredUsers entry
                                    // are written only after isCheater has set cheater for this
                                    // referrer.
                                    isCheater(referredBy){
                                        if (!cheater) {

                                            // Seconds since the epoch, stored as the date under
                                            // referredUsers/referrer/uid.
                                            val utime = System.currentTimeMillis() / 1000

                                            db.child("users").child(referredBy).child("rewardTickets").setValue(rewardtickets)
                                            db.child("users").child(referredBy).child("activeSkips").setValue(activeSkips)
                                            db.child("users").child(referredBy).child("totalReferralSkips").setValue(referSkips)

                                            if (referredBy != "" && refuuid != "") {
                                                CyreToHelper.sendMsgToUser(referredBy, refuuid, "You Referred Someone!", "You have been rewarded with 100 tickets and 1 skip!")
                                            }

                                            // Once referBy is written, later submissions stop at
                                            // the already-referred check, and getUserInfo locks
                                            // the input on the next visit.
                                            db.child("users").child(uid).child("referBy").setValue(referredBy)
                                            db.child("referredUsers").child(referredBy).child(uid).child("date").setValue(utime)

                                        } else {
                                            println("Cheater")
                                        }

                                        // Runs whether or not the referrer was flagged, so the
                                        // form is locked in both cases.
                                        runOnUiThread{
                                            findViewById<Button>(R.id.updateReferBtn).visibility = View.GONE
                                            findViewById<EditText>(R.id.referredInput).isEnabled = false
                                        }
                                    }
                                } else {
                                    println("Missing id")
                                    runOnUiThread{
                                        findViewById<Button>(R.id.updateReferBtn).run{
                                            isEnabled = true
                                            text = getString(R.string.submitBtn)
                                        }
                                    }
                                }
                            }else{
                                println("Missing data")
                                runOnUiThread{
                                    findViewById<Button>(R.id.updateReferBtn).run{
                                        isEnabled = true
                                        text = getString(R.string.submitBtn)
                                    }
                                }
                            }
                        }

                    }
                })

            }
        }
    }

    /**
     * Written by isCheater and read in its callback; it is shared activity state, so it is
     * meaningful only inside that callback.
     */
    var cheater = false

    //Check if the referring user is flagged as a cheater
    internal fun isCheater(userId: String, callback: () -> Unit) {
        // Reset before each lookup so that a previous referrer's result cannot carry over; a
        // cancelled read sets it to true, which blocks the reward.
        cheater = false
        val database = FirebaseDatabase.getInstance()
        db = database.reference

        db.child("users").child(userId).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                cheater = true
                callback()
            }

            override fun onDataChange(p0: DataSnapshot) {
                val children = p0.children
                val childList = children.toList()

                val data = mutableMapOf<String, String>()
                for (userData in childList) {
                    data.set(userData.key.toString(), userData.value.toString())
                }
                // Only a value whose text is "1" flags the user; a stored number 1 also prints as
                // "1", but true or "yes" does not.
                if (data["isCheater"] != null) {
                    if (data["isCheater"].toString() == "1") {
                        cheater = true;
                    }
                    callback()
                }else {
                    callback()
                }
            }
        })
    }

    /**
     * Set by checkValid and read by its callback in the referral button; valid is reset by the
     * caller, while the other fields are reset inside checkValid.
     */
    var valid = true
    var referredBy = ""
    var rewardtickets = 0
    var activeSkips = 0
    var referSkips = 0

    //Check if referral code is valid and set reward info
    internal fun checkValid(code: String, callback: () -> Unit){
        // each attempt starts clean
        referredBy = ""
        refuuid = ""
        rewardtickets = 0
        activeSkips = 0
        referSkips = 0
        // One map is reused across every matching child, so keys from an earlier match stay
        // present unless a later match overwrites them.
        val data = mutableMapOf<String,String>()
        val database = FirebaseDatabase.getInstance()
        db = database.reference

        // Looks for users whose referCode equals the code first; the username query runs only when
        // no user has that referCode.
        db.child("users").orderByChild("referCode").equalTo(code).addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                CyreToHelper.showNoti(getString(R.string.somethingWrongTryAgain), R.color.colorError, this@ProfileActivity)
                valid = false
                callback()
            }

            override fun onDataChange(p0: DataSnapshot) {
                // If any match is the current user, valid becomes false, so entering one's own
                // referCode is rejected. With several other matches, the last one processed sets
                // referredBy and the counters.
                if(p0.hasChildren()){
                    val children = p0.children
                    for(child in children){
                        println("REFER BY UID")
                        println(p0.key)
                        if(child.key.toString() != uid) {
                            referredBy = child.key.toString()
                            val userChildren = child.children
                            val userInfo = userChildren.toList()


                            for (userData in userInfo) {
                                data.set(userData.key.toString(), userData.value.toString())
                            }
                            println("=== USER INFO CODE===")
                            println(data)

                            if(data["UUID"] != null) {
                                refuuid = data["UUID"].toString()
                            }
                            if(data["rewardTickets"] != null) {
                                // Each counter stays 0 when the referrer's record lacks that key,
                                // so a referrer with no rewardTickets ends up with 100 after the
                                // reward.
                                rewardtickets = data["rewardTickets"].toString().toInt()
                            }
                            if(data["activeSkips"] != null) {
                                activeSkips = data["activeSkips"].toString().toInt()
                            }
                            if(data["totalReferralSkips"] != null) {
                                referSkips = data["totalReferralSkips"].toString().toInt()
                            }

                        }else {
                            valid = false
                            CyreToHelper.showNoti(getString(R.string.invalidCodeUsernameTxt), R.color.colorError, this@ProfileActivity)
                        }
                    }

                    // Called once after all matches are processed, whatever valid ends up being.
                    callback()

                }else{


                    // Fallback lookup by username, using the same lowercased input.
                    db.child("users").orderByChild("username").equalTo(code).addListenerForSingleValueEvent(object: ValueEventListener {
                        override fun onCancelled(p0: DatabaseError) {
                            CyreToHelper.showNoti(getString(R.string.invalidCodeUsernameTxt), R.color.colorError, this@ProfileActivity)
                            valid = false
                            callback()
                        }

                        override fun onDataChange(p0: DataSnapshot) {
                            if(p0.hasChildren()){

                                val children = p0.children
                                for(child in children){
                                    // Unlike the referCode branch, referredBy is set before the
                                    // self check, so a self-match leaves it equal to uid; valid
                                    // being false still prevents any writes.
                                    referredBy = child.key.toString()
                                    if(referredBy != uid) {
                                        val userChildren = child.children
                                        val userInfo = userChildren.toList()

                                        for (userData in userInfo) {
                                            data.set(userData.key.toString(), userData.value.toString())
                                        }

                                        if(data["UUID"] != null) {
                                            refuuid = data["UUID"].toString()
                                        }
                                        if(data["rewardTickets"] != null) {
                                            rewardtickets = data["rewardTickets"].toString().toInt()
                                        }
                                        if(data["activeSkips"] != null) {
                                            activeSkips = data["activeSkips"].toString().toInt()
                                        }
                                        if(data["totalReferralSkips"] != null) {
                                            referSkips = data["totalReferralSkips"].toString().toInt()
                                        }
                                    }else{ // check if same id
                                        valid = false
                                        CyreToHelper.showNoti(getString(R.string.invalidCodeUsernameTxt), R.color.colorError, this@ProfileActivity)
                                    }
                                }
                            }else{
                                // Neither a referCode nor a username matched, so the lookup ends
                                // as invalid.
                                valid = false
                                CyreToHelper.showNoti(getString(R.string.invalidCodeUsernameTxt), R.color.colorError, this@ProfileActivity)
                            }

                            // Called once, after either the match loop or the no-match branch.
                            callback()
                        }
                    })
                }
            }

        })
    }

    /**
     * CLEAR_TOP brings an existing MainActivity in the task to the front and closes the activities
     * above it, including this one; if none exists, a new one is started.
     */
    internal fun popToRoot(context: Context) {
        val i = Intent(context, MainActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(i)
    }


    /**
     * Asks for JPEG content through a chooser; the picked Uri comes back in onActivityResult under
     * imgReqCode.
     */
    private fun updateProfileImage() {
        val intent = Intent()
        // Show only JPEG images
        intent.type = "image/jpeg"
        intent.action = Intent.ACTION_GET_CONTENT

        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, getString(R.string.selectImageTxt)), imgReqCode)
    }

    // trigger after update image
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Ignores results from other requests, cancelled picks and intents without a Uri.
        if (requestCode == imgReqCode && resultCode == RESULT_OK && data != null && data.data != null) {
            filePathUri = data.data!!
            // Only the IOException from decoding the picked image lands here; upload errors are
            // reported by the task listeners instead.
            try {
                uploadImageToFirebase()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    @Throws(IOException::class)
    private fun uploadImageToFirebase(){
        // The spinner is attached over the content only after the upload starts and is hidden, not
        // removed, when the task finishes.
        val spinner = ProgressBar(this, null, R.attr.progressBarStyle)
        spinner.visibility = View.VISIBLE

        val storageDb = FirebaseStorage.getInstance()
        storage = storageDb.reference

        val database = FirebaseDatabase.getInstance()
        db = database.reference

        // With no uid, nothing is uploaded and no spinner is added.
        if(uid != "") {
            println("START UPLOAD PHOTO")
            val baos = ByteArrayOutputStream()
            // Decodes the full-size image into memory before it is scaled down.
            val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, filePathUri)

            //Resize photo before upload
            val previewBitmap = getResizedBitmap(bitmap, 200)
            // JPEG quality 80 on the at most 200-pixel image keeps the uploaded bytes small.
            previewBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
            val data = baos.toByteArray()

            //Upload data
            val userImgRef = storage.child(uid)
            // The file is stored under the user's uid at the storage root, so each upload replaces
            // the previous photo.
            val uploadTask = userImgRef.putBytes(
                    data,
                    StorageMetadata.Builder().setContentType("image/jpg").build()
            )

            addContentView(spinner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            // Chains the upload into a download-URL request; throwing on failure makes the chained
            // task fail, which the listeners below then handle.
            uploadTask.continueWithTask { task ->
                if (!task.isSuccessful) {
                    spinner.visibility = View.INVISIBLE
                    CyreToHelper.showNoti("Upload Failed", R.color.colorError ,this)
                    throw task.exception!!
                }
                userImgRef.downloadUrl
            }.addOnCompleteListener { task ->
                spinner.visibility = View.INVISIBLE
                if (task.isSuccessful) {
                    // The download URL is shown right away and saved as text under
                    // users/uid/photo, where getUserInfo loads it on later visits.
                    val downloadUri = task.result
                    Glide.with(applicationContext)
                            .load(downloadUri)
                            .apply(RequestOptions()
                                    .placeholder(R.drawable.profile)
                                    .centerCrop())
                            .into(findViewById<CircleImageView>(R.id.profileImg))

                    //Update profile photo path
                    db = FirebaseDatabase.getInstance().reference
                    db.child("users").child(uid).child("photo").setValue("$downloadUri")
                    CyreToHelper.showNoti("Your profile photo was updated", R.color.colorSuccess, this)

                } else {
                    CyreToHelper.showNoti("Upload Failed", R.color.colorError, this)
                }
            }.addOnFailureListener{e ->
                CyreToHelper.showNoti("Upload Failed", R.color.colorError, this)
            }
        }

    }

    //Resize image imported from photos
    private fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap {
        // Scales the image so that its longer side equals maxSize while keeping the aspect ratio.
        // With maxSize 200: 1000x500 (ratio 2) becomes 200x100, 300x600 (ratio 0.5) becomes
        // 100x200, and a square 400x400 takes the else branch and becomes 200x200. Images whose
        // sides are both at most maxSize are returned unchanged.
        var width = image.width
        var height = image.height

        val bitmapRatio = width.toFloat() / height.toFloat()

        if (width > maxSize || height > maxSize) {
            if (bitmapRatio > 1) {
                width = maxSize
                height = (width / bitmapRatio).toInt()
            } else {
                height = maxSize
                width = (height * bitmapRatio).toInt()
            }
            return Bitmap.createScaledBitmap(image, width, height, true)
        }
        return image
    }
}
