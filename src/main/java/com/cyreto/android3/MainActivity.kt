/*
 * Serves as the entry screen: each start checks for an emulator and for connectivity, sends a
 * signed-in user on a real device to HomeActivity, and otherwise plays the intro until a
 * six-second timer swaps in the looping drawable and reveals the start button. The emu and
 * internet flags set in onStart are read later by the click listener. The Timer is shared with
 * onStop, which cancels it. Each start also requests the Firebase instance token and stores it in
 * FCMToken.
 */
package com.cyreto.android3

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import com.cyreto.android3.helpers.CyreToHelper
import java.util.Timer
import java.util.TimerTask
import pl.droidsonroids.gif.GifImageView

class MainActivity : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Rewritten on every onStart and read only when the start button is clicked.
     */
    private var emu = false
    private var internet = false

    /**
     * Fetched once when the activity is built; a null auth or null user keeps the intro path.
     */
    private var mAuth: FirebaseAuth? = FirebaseAuth.getInstance()
    private lateinit var timer: Timer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val startBtn = findViewById<Button>(R.id.startBtn)
        // Kept hidden so it cannot be tapped before the intro timer fires.
        startBtn.visibility = View.INVISIBLE

        deviceName = Build.MANUFACTURER
        deviceModel = Build.MODEL
        deviceVersion = Build.VERSION.RELEASE
        appVersion = "3.01"

    }

    override fun onStart() {
        super.onStart()
        // Check if user is signed in (non-null) and update UI accordingly.
        emu = false
        // Both flags are reset first so a result from an earlier start never carries over.
        if (EmulatorDetector.isEmulator(this)) {
            emu = true
        }
        internet = false
        if (CyreToHelper.isConnectingToInternet(this)) {
            internet = true
        }

        // On an emulator even a signed-in user gets the intro, where tapping start only shows a
        // warning.
        if (mAuth?.currentUser != null && !emu) {
            val intent = Intent(this, HomeActivity::class.java)
            startActivity(intent)
        } else {


            // Both branches schedule the same delayed swap; only tablets first stretch the intro
            // view with FIT_XY.
            if (!CyreToHelper.isTablet(this)) {

                timer = Timer()
                // TimerTask runs on the timer's own thread, so view changes are posted to the UI
                // thread after 6000 ms.
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        this@MainActivity.runOnUiThread {
                            val introGifView = findViewById<GifImageView>(R.id.introGifView)
                            introGifView.setImageResource(resources.getIdentifier("ball_loop", "drawable", packageName))
                            val startBtn = findViewById<Button>(R.id.startBtn)
                            startBtn.visibility = View.VISIBLE
                        }
                    }
                }, 6000)
            } else {
                val introGifView = findViewById<GifImageView>(R.id.introGifView)
                introGifView.scaleType = ImageView.ScaleType.FIT_XY
                timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        this@MainActivity.runOnUiThread {

                            val introGifView = findViewById<GifImageView>(R.id.introGifView)
                            introGifView.setImageResource(resources.getIdentifier("ball_loop", "drawable", packageName))
                            val startBtn = findViewById<Button>(R.id.startBtn)
                            startBtn.visibility = View.VISIBLE
                        }
                    }
                }, 6000)
            }

            // The listener is attached at once, but the button stays invisible until the timer
            // fires.
            btnHandler()

        }


        // Runs on both paths, and the token arrives asynchronously, possibly after the user has
        // left this screen.
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId.addOnSuccessListener { instanceIdResult ->
            val newToken = instanceIdResult.token
            FCMToken = newToken
            val msg = "TOKEN MSG: " + newToken
            println(msg)
        }
    }

    // The intro timer of onStart is stopped with the screen; the next onStart schedules a new one.
    override fun onStop() {
        super.onStop()
        // The signed-in path never creates the timer, and reading an unset lateinit would throw.
        if (::timer.isInitialized) {
            timer.cancel()
        }
    }

    private fun btnHandler() {
        val startBtn = findViewById<Button>(R.id.startBtn)

        startBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Connectivity is checked first, so an offline emulator gets the Internet message.
                if (internet) {
                    if (!emu) {
                        FirebaseAnalytics.getInstance(this@MainActivity).logEvent("ReferredByUser", CyreToHelper.bundleInfo())
                        val intent = Intent(this@MainActivity, SignUpByPhoneActivity::class.java)
                        startActivity(intent)
                    } else {
                        CyreToHelper.popUpNoti("Sorry. You can't play it on emulator.", "Warning !!!", this@MainActivity)
                    }
                } else {
                    CyreToHelper.popUpNoti("This game requires Internet.", "Warning !!!", this@MainActivity)
                }
            }
        })

    }
}
