package com.cyreto.android3

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.mikepenz.iconics.view.IconicsButton
import com.cyreto.android3.helpers.CyreToHelper
import java.util.Calendar
import java.util.HashMap

/**
 * The InviteFriendsActivity is responsible for handling all the logic involving the referral code sharing and the referral reward.<br>
 * - authHandler() Checks if the firebase user is signed in and runes getUserInfo() on the current user
 * - btnHandler() Adds OnClickListeners to the 2 share buttons and the back button
 * - getUserInfo() Grabs and assigns the user ID, the referral code and timestamp of the last share on twitter, then calls saveToClipboard()
 * - generateCode() Generates and saves a new referral code to the user's database node
 * - Social media share buttons generate the share intent and add the share and reward while catching erros
 * - The options menu share item opens a share chooser
 * - updateReward() Adds 25 tickets to the current ticket count by calling to getCurrentReward() and then saves the new count to the database
 */
class InviteFriendsActivity: AppCompatActivity() {
    var uid: String = ""
    lateinit var db: DatabaseReference
    private val mAuth: FirebaseAuth = FirebaseAuth.getInstance()
    var refCode: String = ""
    var lastShareTW: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_friends)
    }

    override fun onStart() {
        super.onStart()
        // handle sign in
        authHandler()
    }

    private fun btnHandler(){
        // generate the general share intent
        findViewById<LinearLayout>(R.id.trBtn).setOnClickListener { generalSharing() }
        // generate the intent and share on Twitter
        findViewById<LinearLayout>(R.id.twBtn).setOnClickListener { twSharing() }
        // set back button
        findViewById<IconicsButton>(R.id.backBtn).setOnClickListener{
            finish()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // handle post share for Twitter sharing
        if (resultCode == Activity.RESULT_OK && requestCode == 5 && (uid != "") && (refCode != "")) {
            val ts =  System.currentTimeMillis() / 1000
            db.child("users").child(uid).child("timeSinceLastShareTW").setValue(ts)

            runOnUiThread {
                // remove share button and add text
                findViewById<TextView>(R.id.twLbl).text = "You can share again in next 24 hours!"
                findViewById<LinearLayout>(R.id.twBtn).isEnabled = false
            }

            // update ticket count
            updateReward()

            //Show a popup
            CyreToHelper.popUpNoti("You got 25 tickets.", "Congratulation!!!", this)
        }

        // handle post share for FB sharing
        if (resultCode == Activity.RESULT_OK && requestCode == 6 && (uid != "") && (refCode != "")){
            val ts = System.currentTimeMillis() / 1000
            db.child("users").child(uid).child("timeSinceLastShareFB").setValue(ts)

            updateReward()

            //Show a popup
            CyreToHelper.popUpNoti("You got 25 tickets.", "Congratulation!!!", this)
        }
    }

    /**
     * updateReward
     * adds reward tics to the user
     * No vars
     */
    private fun updateReward(){
        getCurrentReward { t ->
            if ( t != -1 ) {
                // +25 for sharing
                val num =  t + 25
                db.child("users").child(uid).child("rewardTickets").setValue(num)
            }
        }
    }

    /**
     * sharing
     * generates a twitter intent for shaing
     * No vars
     */
    private fun twSharing(){
        // share text
        var txt = "Have you played That's Right!?  Use my referral code: \"$refCode\" so we both can start with 100 extra tickets for the giveaway! @quizshowapp https://www.quizshow.example/downloadapp"

        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, txt)
        }

        var handled = false;
        val pm = this.packageManager
        for (info in pm.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            val packageName = info.activityInfo.packageName
            if (packageName.startsWith("com.twitter.android")) {
                sendIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                handled = true
                break
            }
        }
        if (handled) {
            startActivityForResult(sendIntent, 5)
        } else {
            CyreToHelper.showNoti("Twitter app isn't found.", R.color.colorError, this)
        }
    }

    /**
     * authHandler
     * Checks if the firebase user is signed in and runes getUserInfo() on the current user
     * No vars
     */
    private fun authHandler(){
        // CHECK FIREBASE SIGN IN
        val currentUser = mAuth.currentUser
        when (currentUser) {
            null -> {
                // User is signed out
                // Redirect to login page
                popToRoot(this)
            }
            else -> {
                // CALL FOR USER INFO
                getUserInfo(currentUser) {
                    // update page with user data
                    btnHandler()
                }
            }
        }
    }

    private fun popToRoot(context: Context) {
        val mainActivity = Intent(context, MainActivity::class.java)
        mainActivity.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP // If set, and the activity being launched is already running in the current task, then instead of launching a new instance of that activity, all of the other activities on top of it will be closed and this Intent will be delivered to the (now on top) old activity as a new Intent.
        context.startActivity(mainActivity)
    }

    /**
     * getCurrentReward
     * Grabs the current ticket count
     * @param callback returns the current ticket count, or -1 if the query was cancelled
     */
    private fun getCurrentReward(callback:(Int) -> Unit) {
        // INIT VARS
        var tcks = 0 // default tickets value
        var allUserData: HashMap<String, String> = HashMap<String, String>()

        db = FirebaseDatabase.getInstance().reference
        db.child("users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {

            // CHECK FOR CANCELED DB QUERY
            override fun onCancelled(p0: DatabaseError) {
                // callback with error value
                callback(-1)
            }
            // IF DATA SNAPSHOT RETURNS
            override fun onDataChange(p0: DataSnapshot) {
                for (obj in p0.children.toMutableList()) {
                    allUserData.put(obj.key.toString(), obj.value.toString())
                }

                if (p0.hasChild("rewardTickets")) {
                    if (allUserData["rewardTickets"] != ""){
                        tcks = allUserData["rewardTickets"]!!.toInt()
                    }
                }

                // callback with ticket count
                callback(tcks)

            }
        })
    }

    /**
     * getUserInfo
     * Loads the user's data, updates the Twitter share label and sets or generates the referral code
     * @param currentUser the signed in firebase user
     * @param callback called when done
     */
    private fun getUserInfo(currentUser: FirebaseUser, callback: () -> Unit) {

        // INIT VARS
        uid = currentUser.uid
        var allUserData: HashMap<String, String> = HashMap<String, String>()
        db = FirebaseDatabase.getInstance().reference

        db.child("users").child(uid).addListenerForSingleValueEvent(object : ValueEventListener {

            // CHECK FOR CANCELED DB QUERY
            override fun onCancelled(p0: DatabaseError) {
                // callback
                callback()
            }
            // IF DATA SNAPSHOT RETURNS
            override fun onDataChange(p0: DataSnapshot) {

                // BUILD HASH FROM LIST OF CHILDREN
                for (obj in p0.children.toMutableList()) {
                    allUserData.put(obj.key.toString(), obj.value.toString())
                }

                // TW SHARE TIMESTAMP CHECK
                val ts = System.currentTimeMillis() / 1000
                if (p0.hasChild("timeSinceLastShareTW")) {
                    var lastShareTWtmp = allUserData["timeSinceLastShareTW"].toString()
                    if ((lastShareTWtmp != "null") && (lastShareTWtmp != "0") && (lastShareTWtmp != "") ) {
                        lastShareTW = lastShareTWtmp.toLongOrNull() ?: 0
                    }
                    if (lastShareTW != 0L) {
                        var hoursSinceShare = (ts - lastShareTW) / 3600.0
                        println("Time left")
                        println(hoursSinceShare)
                        runOnUiThread {
                            if (hoursSinceShare > 24.0 ) {
                                findViewById<TextView>(R.id.twLbl).text = "Earn 25 tickets for sharing!"
                            } else {
                                findViewById<TextView>(R.id.twLbl).text = "You can share again in " + (24 - hoursSinceShare.toInt()) + " hours!"
                                findViewById<LinearLayout>(R.id.twBtn).isEnabled = false
                            }
                        }
                    }
                }

                // REFERRAL CODE CHECK
                if (p0.hasChild("username")){
                    if (allUserData["username"] == ""){
                        generateCode(0) {
                            // copy code and generate sharing txt
                            saveToClipboard()
                            // callback
                            callback()
                            return@generateCode
                        }
                    }else{
                        // set ref code
                        refCode = allUserData["username"].toString()

                        // copy code and generate sharing txt
                        saveToClipboard()

                        // callback
                        callback()
                    }
                }else if (p0.hasChild("referCode")){
                    if (allUserData["referCode"] == ""){
                        generateCode(0) {
                            // copy code and generate sharing txt
                            saveToClipboard()
                            // callback
                            callback()
                            return@generateCode
                        }
                    }else{
                        // set ref code
                        refCode = allUserData["referCode"].toString()

                        // copy code and generate sharing txt
                        saveToClipboard()

                        // callback
                        callback()
                    }
                }else{
                    generateCode(0) {
                        // copy code and generate sharing txt
                        saveToClipboard()
                        // callback
                        callback()
                        return@generateCode
                    }
                }

            }
        })
    }

    /**
     * sharing
     * generates a default intent for shaing
     * No vars
     */
    private fun generalSharing(){
        // share text
        var txt = "Have you played That's Right!?  Use my referral code: \"$refCode\" so we both can start with 100 extra tickets for the giveaway! https://www.quizshow.example/downloadapp"

        // create intent
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            // add subject
            putExtra(Intent.EXTRA_SUBJECT,  "Have you played That's Right?")
            // add text to body
            putExtra(Intent.EXTRA_TEXT,    txt)
        }

        // show choose dialog
        startActivity(Intent.createChooser(shareIntent, "Choose sharing method"))
    }

    /**
     * saveToClipboard
     * saves a generated text string to the device primary clip
     * No vars
     */
    @SuppressLint("SetTextI18n")
    internal fun saveToClipboard() {
        var txt = "Have you played That's Right!?  Use my referral code: \"$refCode\" so we both can start with 100 extra tickets for the giveaway! https://www.quizshow.example/downloadapp"
        val clipboard = this.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.primaryClip = ClipData.newPlainText("Have you played That's Right?", txt)

        runOnUiThread {
            // set referral code label text
            findViewById<TextView>(R.id.codeLbl).text = refCode
        }
    }

    /**
     * generateCode
     * generates unique referral code
     * @param count int = counter for recursive abort
     * @param callback function = called when done
     */
    fun generateCode(count: Int, callback: () -> Unit) {
        println("Generate Code $count")

        // increment counter
        var co = count + 1

        // current hour and minute
        val hr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY).toString()
        val mi = Calendar.getInstance().get(Calendar.MINUTE).toString()
        // random chars
        val chars = "abcdefghjkmnpqrstuvwxyz23456789"
        // set counter limit
        if ( co > 1000) {
            callback()
            return
        }

        var result = ""

        for (i in 0..3) {
            result += chars[Math.floor(Math.random() * chars.length).toInt()]
        }

        val potentialCode = "$hr$result$mi"

        // query firebase for duplicate code
        db = FirebaseDatabase.getInstance().reference
        db.child("users")
            .orderByChild("referCode")
            .equalTo(potentialCode)
            .addListenerForSingleValueEvent(object : ValueEventListener {

                // CHECK FOR CANCELED DB QUERY
                override fun onCancelled(p0: DatabaseError) {
                    // callback
                    callback()
                }

                // IF DATA SNAPSHOT RETURNS
                override fun onDataChange(p0: DataSnapshot) {

                    if (p0.childrenCount > 0) {
                        // dup found, recursive call
                        generateCode(co, callback)
                    } else {
                        // no dup, update code
                        refCode = potentialCode
                        db.child("users").child(uid).child("referCode").setValue(potentialCode)
                        // callback
                        callback()
                    }

                }
            })

    }


    // native share
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        println("ITEM SELECTED")
        println(item.getItemId())

        if (item.getItemId() == R.id.share) {
            var shareIntent = Intent()
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject here");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Check it out. Your message goes here");
            startActivity(Intent.createChooser(shareIntent, "Sharing Option"));
            return true;
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return true
    }

}
