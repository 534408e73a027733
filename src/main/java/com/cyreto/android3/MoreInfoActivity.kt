/*
 * Shows an information screen whose buttons open social profiles, the store listing, static text
 * pages and a prefilled support email. onCreate installs every click handler once through
 * btnHandler, and onStart refreshes the version label. The help button first runs getUserInfo,
 * which reads the signed-in user's record from the realtime database into the firstName, username,
 * ip and uid fields. Only after that read does it call back to build the email from those fields.
 * With no signed-in user, getUserInfo sends the app back to MainActivity and the email is never
 * built.
 */
package com.cyreto.android3

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.widget.Button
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

class MoreInfoActivity : AppCompatActivity() {
    private val mAuth = FirebaseAuth.getInstance()
    private lateinit var db: DatabaseReference
    /**
     * These fields are filled by getUserInfo before its callback runs and are read by the help
     * email text. They start empty and keep the last fetched values between clicks.
     */
    var firstName = ""
    var ip = ""
    var username = ""
    var uid = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_info)
        // FLAG_LAYOUT_NO_LIMITS lets the window draw past the screen edges, under the system bars;
        // it is only applied from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
        btnHandler()
    }

    override fun onStart() {
        super.onStart()
        // This is set in onStart rather than onCreate, so the label is rewritten each time the
        // screen becomes visible.
        val versionLbl = findViewById<TextView>(R.id.versionLbl)
        versionLbl.text = appVersion
    }

    private fun btnHandler() {
        val backBtn = findViewById<IconicsButton>(R.id.backBtn)
        backBtn.setOnClickListener { finish() }


        val fb = findViewById<IconicsButton>(R.id.fbBtn)
        fb.setOnClickListener {
                val intent =
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/quizapp"))
                startActivity(intent)
        }
        val tw = findViewById<IconicsButton>(R.id.twBtn)
        tw.setOnClickListener {
            // Prefers the installed app through its own URI scheme and falls back to the web
            // profile when isTwAppInstalled reports the package missing.
            if (isTwAppInstalled()) {
                val intent =
                        Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=123456789"))
                startActivity(intent)
            } else {
                val intent =
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/quizapp"))
                startActivity(intent)
            }
        }
        val insta = findViewById<IconicsButton>(R.id.inBtn)
        insta.setOnClickListener {
            val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/quizapp/"))
            startActivity(intent)
        }
        // Each page button starts PageActivity with a "pageInfo" key. The key must equal one of
        // the branches in PageActivity.onStart, or the page opens without its title and text being
        // set.
        val rulesBtn = findViewById<Button>(R.id.rulesBtn)
        rulesBtn.setOnClickListener {
            val intent = Intent(this, PageActivity::class.java)
            intent.putExtra("pageInfo", "rules")
            startActivity(intent)
        }
        val ourStoryBtn = findViewById<Button>(R.id.ourStoryBtn)
        ourStoryBtn.setOnClickListener {
            val intent = Intent(this, PageActivity::class.java)
            intent.putExtra("pageInfo", "ourstory")
            startActivity(intent)
        }
        val howToPlayBtn = findViewById<Button>(R.id.howToPlayBtn)
        howToPlayBtn.setOnClickListener {
            val intent = Intent(this, PageActivity::class.java)
            intent.putExtra("pageInfo", "howtoplay")
            startActivity(intent)
        }
        val faqsBtn = findViewById<Button>(R.id.faqsBtn)
        faqsBtn.setOnClickListener {
            val intent = Intent(this, PageActivity::class.java)
            intent.putExtra("pageInfo", "faqs")
            startActivity(intent)
        }
        val termsBtn = findViewById<Button>(R.id.termsBtn)
        termsBtn.setOnClickListener {
            val intent = Intent(this, PageActivity::class.java)
            intent.putExtra("pageInfo", "terms")
            startActivity(intent)
        }
        val privacyBtn = findViewById<Button>(R.id.privacyBtn)
        privacyBtn.setOnClickListener {
            val intent = Intent(this, PageActivity::class.java)
            intent.putExtra("pageInfo", "privacy")
            startActivity(intent)
        }
        val helpBtn = findViewById<Button>(R.id.helpBtn)
        helpBtn.setOnClickListener {
            //collect user info
            getUserInfo {
                // after user info is grabbed, make email intent
                val selectorIntent = Intent(Intent.ACTION_SENDTO)
                // The ACTION_SENDTO intent with a bare mailto: URI is set as the selector so only
                // email apps resolve. The ACTION_SEND intent still carries the recipients, subject
                // and body as extras.
                selectorIntent.data = Uri.parse("mailto:")

                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.selector = selectorIntent
                val emailList = arrayOf("support@quizapp.example")
                emailIntent.putExtra(Intent.EXTRA_EMAIL, emailList)
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SUPPORT TICKET")
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                // device info
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                val version = Build.VERSION.RELEASE
                // Finds the name of the Build.VERSION_CODES constant by reflection: the first Int
                // field whose value equals SDK_INT. If no field matches, versionInt is null and
                // the text shows "null".
                val versionInt = Build.VERSION_CODES::class.java.fields.firstOrNull { it.type == Int::class.java && it.getInt(null) == Build.VERSION.SDK_INT }?.name
                val deviceInfo = "$manufacturer $model $version $versionInt"
                // The blank lines leave room for the user's question above the divider. Each value
                // below it comes from the fields getUserInfo just filled, or from Build.
                val emailText = "Please enter your question here: \n" + "\n" +
                        "\n" +
                        "\n" +
                        "----------------------------------\n" +
                        " User info: \n" +
                        "Username: ${this.username} \n" +
                        " Name: ${this.firstName} \n" +
                        " Device Info: \n" +
                        " $deviceInfo \n" +
                        "IP: ${this.ip} \n" +
                        "Code: ${this.uid}"

                emailIntent.putExtra(Intent.EXTRA_TEXT, emailText)

                // If starting the chooser throws ActivityNotFoundException, a notice naming the
                // support address is shown instead through CyreToHelper.showNoti on the UI thread.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Support"))
                } catch (ex: android.content.ActivityNotFoundException) {
                    runOnUiThread {
                        CyreToHelper.showNoti(
                                "Error. Please contact us directly at support@quizapp.example",
                                R.color.colorError,
                                this
                        )
                    }

                }
            }
        }
        val rateBtn = findViewById<Button>(R.id.rateUsBtn)
        rateBtn.setOnClickListener {
            // open store page; without a store app, its web page
            try {
                startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=$packageName")
                        )
                )
            } catch (ex: android.content.ActivityNotFoundException) {
                // The web fallback also uses packageName, so both links point at this app's own
                // listing.
                startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                )
            }
        }
    }

    /**
     * Returns true only when getApplicationInfo finds the package. A missing package throws
     * NameNotFoundException, which maps to false; flags 0 asks for no extra metadata.
     */
    private fun isTwAppInstalled(): Boolean {
        return try {
            this.packageManager.getApplicationInfo("com.twitter.android", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun isFbAppInstalled(): Boolean {
        return try {
            this.packageManager.getApplicationInfo("com.facebook.katana", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Runs callback after the database read completes or is cancelled. The read is asynchronous,
     * so callers must read the fields inside the callback. With no signed-in user, popToRoot runs
     * and callback is never invoked.
     */
    fun getUserInfo(callback: () -> Unit) {
        val currentUser: FirebaseUser? = mAuth?.currentUser
        if (currentUser == null) {
            popToRoot(this)
        } else {
            // uid is stored before the read, so it is set even when onCancelled fires.
            this.uid = currentUser.uid
            println("USER INFO")
            println(uid)
            var userMap: HashMap<String, String> = HashMap<String, String>()
            this.db = FirebaseDatabase.getInstance().reference
            // A single-value listener reads users/<uid> once and then detaches, so later database
            // changes don't re-run the callback.
            db.child("users").child(this.uid)
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            for (ds in dataSnapshot.children.toMutableList()) {
                                // Each direct child becomes a string pair of key and value. Nested
                                // children are stringified whole, and a null value turns into the
                                // text "null".
                                userMap[ds.key.toString()] = ds.value.toString()
                            }
                            // Normalises current_winnings: ".00", empty or missing all become
                            // "0.00", while "12.50" stays as it is.
                            if (userMap["current_winnings"] == ".00" || userMap["current_winnings"] == "" || userMap["current_winnings"] == null) {
                                userMap["current_winnings"] = "0.00"
                            }

                            // hasChild guards the lookup because userMap["first_name"].toString()
                            // on a missing key would give "null" rather than an empty string.
                            this@MoreInfoActivity.firstName =
                                    if (dataSnapshot.hasChild("first_name")) userMap["first_name"].toString() else ""
                            this@MoreInfoActivity.ip =
                                    CyreToHelper.getIPAddress(true)
                            this@MoreInfoActivity.username =
                                    if (dataSnapshot.hasChild("username")) userMap["username"].toString() else ""

                            callback()
                        }

                        // On cancellation the callback still runs, so the email is built with
                        // whatever the fields held before, which is empty strings on a first
                        // click.
                        override fun onCancelled(databaseError: DatabaseError) {
                            callback()
                        }
                    })
        }
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the activities above
     * it, this one included, are finished.
     */
    private fun popToRoot(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }
}
