/*
 * Drives the home screen of a live trivia game: onStart resets per-visit state, shows any pending
 * win message, checks the device's country and then hands control to AuthCheckCallback, while
 * button listeners open the other screens. Game data arrives over a Socket.IO socket that
 * socketHandler opens once uid is known. getGameInfo clears getDataReady and asks the server,
 * startTimer runs a one-second countdown task, and openGame goes through checkVer before
 * OpenGameCallback. The socket and timer are torn down in onStop and onDestroy. A rewarded video
 * ad is reloaded after each close and credited at most once per load, through a single read of the
 * user's Firebase record.
 */
package com.cyreto.android3

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.batch.android.Batch
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.mikepenz.iconics.view.IconicsButton
import com.mikepenz.iconics.view.IconicsImageView
import com.cyreto.android3.helpers.CyreToHelper

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Timer

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class HomeActivity : AppCompatActivity(), RewardedVideoAdListener {
	/**
	 * openGame does nothing while this is false; getGameInfo resets it before every request.
	 */
	var getDataReady=false
	var disableJoinBtn=false;var gameState = "closed"
	var canPlay=false
	var isSnglEnabled=0;var isSrvyEnabled=0;var isStore=0;var showProfileRequired=false
	lateinit var db: DatabaseReference
	var mAuth = FirebaseAuth.getInstance()
	var uid = ""

	var sponsorUrl=""

	/**
	 * Only socketHandler creates it, and only when uid is set. onStop and onDestroy check
	 * isInitialized first, but checkSub and getGameInfo use it directly, so they must run after
	 * socketHandler.
	 */
	lateinit var socket: Socket

	var shouldAutoPull = true
	private var updateShown = false

	lateinit var mRewardedVideoAd: RewardedVideoAd
	/**
	 * Guards onRewarded so one loaded ad credits the user once; onRewardedVideoAdLoaded clears it
	 * for the next ad.
	 */
	private var rewardCredited = false

	/**
	 * startTimer replaces this object instead of reusing it, because a cancelled java.util.Timer
	 * rejects new tasks. onStop and onDestroy cancel whichever timer is current.
	 */
	var timer = Timer()

	private var activeSkips = "0"

	/**
	 * Only checkPermissions sets this, and only to true. Nothing in this class clears it, so once
	 * the country check blocks, openGame stays disabled for this activity instance.
	 */
	private var blockGame = false

	private val remoteConfig = FirebaseRemoteConfig.getInstance()!!
	var appVersion = "1.0"
	/**
	 * checkVer compares against appVersion. appForce of 1 makes an outdated build fail the check
	 * instead of only showing a reminder.
	 */
	var appForce = 1
	var gotUserInfo = true

	/**
	 * The callback runs whether or not the country lookup succeeds. If reading the country codes
	 * throws, blockGame keeps its current value.
	 */
	private fun checkPermissions(callback: () -> Unit) {
		System.out.println("PERMISSION COUNTRY")

		// Games are blocked when either the network or the SIM country is India
		try {
			val tManager =
				this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
			val simCountry = tManager.simCountryIso
			val networkCountry = tManager.networkCountryIso

			// The network country is tested first; the SIM country only matters when the network
			// country is not "in".
			if (networkCountry.toLowerCase() == "in") {
				System.out.println("NOT ALLOW")
				blockGame = true
			} else {
				if (simCountry.toLowerCase() == "in") {
					System.out.println("NOT ALLOW")
					blockGame = true
				} else {
					System.out.println("ALLOW TO PLAY")
				}
			}

			callback()

		} catch (e: Exception) {
			System.out.println(e.localizedMessage)
			callback()
		}


	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_home)

		System.out.println("ACTIVITY === ON CREATE")

		// Prevent screen from going black
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

		val req = findViewById<Button>(R.id.infoRequiredBtn)
		// Stays hidden until other code shows it; a click opens requiredBeforeGameDialog.
		req.visibility = View.INVISIBLE

		// Remote config runs with developer mode on, and its in-app defaults come from
		// R.xml.remote_config_defaults.
		remoteConfig.setConfigSettings(FirebaseRemoteConfigSettings.Builder()
			.setDeveloperModeEnabled(true)
			.build())
		remoteConfig.setDefaults(R.xml.remote_config_defaults)

		MobileAds.initialize(this, "YOUR_ADMOB_AD_UNIT_ID")
		mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
		// The activity is its own ad listener, so the onRewarded... overrides at the end of the
		// class receive this ad's events.
		mRewardedVideoAd.setRewardedVideoAdListener(this)

		updateShown = false

		btnHandler()

		// Let the window extend beyond the screen bounds
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
		}
	}

	override fun onStart() {
		super.onStart()

		System.out.println("ACTIVITY === ON START")

		// These flags are reset every time the screen becomes visible, not only when it is first
		// created.
		updateShown = false
		shouldAutoPull = true
		showProfileRequired = false
		didJoinLate=false

		// The streak label shows 1 on each start until other code changes it.
		streakTickets = 1
		runOnUiThread {
			findViewById<TextView>(R.id.topStreakLbl).text = streakTickets.toString()
		}

		if (!CyreToHelper.isConnectingToInternet(this)) {
			CyreToHelper.popUpNoti("This game requires Internet.", "Internet Requirement", this)
		}

		firebaseMsg()

		// AuthCheckCallback runs only after the country check, so blockGame is already decided
		// when that callback proceeds.
		checkPermissions(AuthCheckCallback(this))

		findViewById<CircleText>(R.id.sloganText).startAnimation()

		loadRewardedVideoAd()

		// A message shows only for a won game that is not flagged as a ticket win. An empty
		// wonAmount gives the generic text, and ticketGame switches dollars to tickets: wonAmount
		// "5" gives "You have won $5" or "You have won 5 tickets".
		if(wonGame && !wonTicket){
			var msg=""
			if(wonAmount!=""){
				msg="Congrats, you are amongst the smartest in the group. You have won $"+ wonAmount
				if(ticketGame){
					msg="Congrats, you are amongst the smartest in the group. You have won "+wonAmount+" tickets"
				}
				CyreToHelper.popUpNoti(msg, "You Won!! ", this)
			}else{
				msg="Congrats, you are amongst the smartest in the group. You have won the latest game."
				if(ticketGame){
					msg="Congrats, you are amongst the smartest in the group."
				}
				CyreToHelper.popUpNoti(msg, "You Won!! ", this)
			}
		}
		// Clearing the flags makes the win message appear only once, not on every later
		// onStart, and a ticket win does not hide the message of a later win.
		wonGame=false
		wonTicket=false
		wonAmount=""


	}

	override fun onStop() {
		super.onStop()
		System.out.println("ACTIVITY === ON STOP")
		// This stops the countdown while the screen is hidden, and purge drops the cancelled
		// tasks. The socket is disconnected only if socketHandler created it.
		timer.cancel()
		timer.purge()

		if(::socket.isInitialized) {
			socket.disconnect()
		}
	}

	override fun onResume() {
		super.onResume()
		System.out.println("ACTIVITY === ON RESUME")
		mRewardedVideoAd.resume(this)
	}

	override fun onPause() {
		super.onPause()
		System.out.println("ACTIVITY === ON PAUSE")
		mRewardedVideoAd.pause(this)
	}

	override fun onDestroy() {
		super.onDestroy()

		System.out.println("ACTIVITY === ON DESTROY")

		// onDestroy already runs on the main thread, so this block executes immediately.
		runOnUiThread {
			mRewardedVideoAd.destroy(this)

			timer.cancel()
			timer.purge()
		}


		if(::socket.isInitialized) {
			socket.disconnect()
		}


	}

	/**
	 * super is not called, so the back key does nothing on this screen.
	 */
	override fun onBackPressed() {
		System.out.println("LOCK BACK PRESSED")
	}

	private fun firebaseMsg(){
		FirebaseMessaging.getInstance().isAutoInitEnabled = true
		// Every device joins the "global" topic. On success, the instance id result goes to
		// FcmTokenListener.
		FirebaseMessaging.getInstance().subscribeToTopic("global")
		FirebaseInstanceId.getInstance().instanceId
			.addOnSuccessListener(FcmTokenListener)
	}

	fun popToRoot(context: Context) {
		val intent = Intent(context, MainActivity::class.java)
		// CLEAR_TOP removes the activities above MainActivity when MainActivity is already in the
		// task.
		intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
		context.startActivity(intent)
	}

	fun socketHandler(){
		// Without a uid no socket is created, and the lateinit field stays unset.
		if(uid!="") {
			socket = CyreToHelper.socketSetup("https://api.triviagame.example:3000/homepage", true,uid)
			socket.connect().on(Socket.EVENT_CONNECT, SocketConnectedListener(this))

				.on(Socket.EVENT_RECONNECT) {
					System.out.println("Socket reconnected")
					// Game info is requested again after a reconnect, so the screen is refilled
					// once the connection returns.
					getGameInfo()
				}

				.on(Socket.EVENT_DISCONNECT, SocketDisconnectedListener)
				.on(Socket.EVENT_CONNECT_TIMEOUT, SocketTimeoutListener)
				.on(Socket.EVENT_CONNECT_ERROR, SocketErrorListener)
				.on(Socket.EVENT_ERROR, SocketEventErrorListener)
		}
	}

	fun checkSub() {
		System.out.println("Check Sub")
		val settings =
			getSharedPreferences("com.cyreto.android.gameData", Context.MODE_PRIVATE)

		val subReceipt = settings.getString("subReceipt", null)
		val subActive = settings.getString("isSub", null)
		val subCurrent = settings.getString("subCurrent", null)

		if (subActive != null) {
			// Verification runs only when the stored isSub string parses to 1; subReceipt must
			// then be present.
			if (subActive.toInt() == 1) {
				System.out.println("Start Verify")
				// Only the span from the first '{' to the last '}' is parsed, so text around the
				// JSON is dropped: 'x{"a":1}y' gives '{"a":1}'.
				val start = subReceipt.indexOf("{")
				val end = subReceipt.lastIndexOf("}") + 1
				val realRcpt = subReceipt.substring(start, end)

				val reciept = JSONObject(realRcpt)
				System.out.println(reciept)

				// The server's reply goes to CheckSubAck together with the same preferences.
				socket.emit("verify_receipt", arrayOf(reciept), CheckSubAck(this,settings))
			}
		}
	}

	fun checkWifiOnAndConnected(): Boolean {
		val wifiMgr =
			applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
		if (wifiMgr.isWifiEnabled) { // Wi-Fi adapter is ON
			val wifiInfo = wifiMgr.connectionInfo
			// networkId is -1 when the Wi-Fi adapter is on but not associated with any network.
			return wifiInfo.networkId != -1
		} else {
			return false // Wi-Fi adapter is OFF
		}
	}

	private fun btnHandler(){
		// MoreInfo button
		findViewById<Button>(R.id.moreBtn).setOnClickListener { v ->
			val n = Intent(this, MoreInfoActivity::class.java)
			startActivity(n)
		}

		// Profile button
		findViewById<CircleImageView>(R.id.profileBtn).setOnClickListener {
			openProfile()
		}

		// Invite button
		findViewById<Button>(R.id.inviteBtn).setOnClickListener {
			val n = Intent(this, InviteFriendsActivity::class.java)
			startActivity(n)
		}

		// Cash out button
		findViewById<Button>(R.id.claimBtn).setOnClickListener { v ->
			val n = Intent(this, CashOutActivity::class.java)
			startActivity(n)
		}

		// Join button
		findViewById<Button>(R.id.joinBtn).setOnClickListener(JoinClickListener(this))

		findViewById<IconicsButton>(R.id.infoRequiredBtn).setOnClickListener {
			requiredBeforeGameDialog()
		}

		// Sponsor button
		findViewById<CircleImageView>(R.id.sponsorBtn).setOnClickListener {
			// With an empty sponsorUrl the tap does nothing; otherwise the URL goes to
			// SponsorActivity as the "sponsorURL" extra.
			if (sponsorUrl != "") {
				val n = Intent(this, SponsorActivity::class.java)
				n.putExtra("sponsorURL", sponsorUrl)
				startActivity(n)
			}
		}

		findViewById<IconicsButton>(R.id.calendarBtn).setOnClickListener {
			val n = Intent(this, CalendarActivity::class.java)
			startActivity(n)
		}

		findViewById<Button>(R.id.leaderBtn).setOnClickListener {
			val n = Intent(this, LeaderBoardActivity::class.java)
			startActivity(n)
		}

		findViewById<IconicsImageView>(R.id.streakIcon).setOnClickListener {
			openProfile()
		}

		findViewById<TextView>(R.id.topStreakLbl).setOnClickListener {
			openProfile()
		}

		findViewById<IconicsButton>(R.id.storeBtn).setOnClickListener {
			val n = Intent(this, StoreActivity::class.java)
			startActivity(n)
		}

		findViewById<IconicsImageView>(R.id.ticketsIcon).setOnClickListener {
			openProfile()
		}

		findViewById<TextView>(R.id.topTicketsLbl).setOnClickListener {
			openProfile()
		}

		findViewById<Button>(R.id.earningBtn).setOnClickListener(EarnTicketsClickListener(this))
	}
	fun requiredBeforeGameDialog(){
		// Only the positive button is handled. UsernameActivity receives
		// homepage_username_required set to 1.
		val yesnoListener = DialogInterface.OnClickListener { dialog, which ->
			when (which) {
				DialogInterface.BUTTON_POSITIVE -> {
					// Update button pressed
					val n = Intent(this, UsernameActivity::class.java)
					n.putExtra("homepage_username_required", 1)
					startActivity(n)
				}
			}
		}

		// Building the dialog on the UI thread lets this method be called from a background
		// thread.
		runOnUiThread {
			val builder = AlertDialog.Builder(this)
			builder.setMessage("Please update your username to play!")
				.setTitle("Trivia Live")
				.setPositiveButton("Update", yesnoListener)
			builder.show()
		}
	}
	private fun openProfile(){
		// The profile screen opens only when CyreToHelper reports a connection; otherwise a
		// warning pops up.
		if(!CyreToHelper.isConnectingToInternet(this)){
			CyreToHelper.popUpNoti(getString(R.string.internetReqTxt), "Warning !!!", this)
		}else {
			val n = Intent(this, ProfileActivity::class.java)
			startActivity(n)
		}
	}

	fun logout(){
		mAuth.signOut()

		popToRoot(this)
	}

	fun getGameInfo(){
		// The server's answer is handled by GameInfoAck. Until then, openGame refuses to act.
		getDataReady=false
		socket.emit("homepage", "", GameInfoAck(this))
	}

	/**
	 * timerLeft is in milliseconds (the server's time_to_start); StartTimerTask counts whole seconds,
	 * shows the countdown in timerBtn and opens the game by itself once the game state allows it.
	 */
	fun startTimer(timerLeft: Int) {
		// Any running countdown is stopped before a new one starts, so two tasks never update
		// timerBtn at once.
		timer.cancel()
		timer.purge()

		val clockBtn = findViewById<Button>(R.id.timerBtn)
		val seconds = Ref.IntRef()
		// Integer division drops the remainder: 65500 ms gives 65 seconds, and 900 ms gives 0.
		seconds.element = timerLeft / 1000

		timer = Timer("default", false)
		// The first tick runs at once, then one runs every second. The IntRef is the mutable
		// counter shared with StartTimerTask.
		timer.scheduleAtFixedRate(StartTimerTask(this, seconds, clockBtn), 0L, 1000L)
	}

	fun openGame(){
		if(!blockGame) {
			if (getDataReady) {
				// A country block or missing game info stops the request silently. showForce true
				// means the update box can appear even inside the reminder window.
				checkVer(true,OpenGameCallback(this))
			}
		}
	}

	fun getUserInfo(callback: () -> Unit) {
		// Check login
		val currentUser = mAuth?.currentUser
		// With no signed-in user the callback is never called, and the app returns to MainActivity
		// instead.
		if (currentUser == null) {
			popToRoot(this)
		} else {
			uid = currentUser.uid

			System.out.println("USER INFO")
			System.out.println(uid)

			Batch.User.editor().setIdentifier(uid).save()

			var userData = HashMap<String, String>()

			db = FirebaseDatabase.getInstance().reference

			// A single read of users/uid. UserInfoListener receives the caller's callback and the
			// empty map to fill.
			db.child("users").child(uid).addListenerForSingleValueEvent(UserInfoListener(this,callback, userData))

		}
	}

	fun checkVer(showForce: Boolean, callback: (result: Boolean) -> Unit){
		var gotVer: Boolean = false

		val VERSIONNOTI = "versionNoti"

		val settings =
			this.getSharedPreferences(VERSIONNOTI, Context.MODE_PRIVATE)
		// The saved time is in Unix seconds, and 0 means no reminder has been shown yet.
		val timeSaved = settings.getLong("time", 0)
		val curUnixTime = System.currentTimeMillis() / 1000L
		val currentVer = this.packageManager.getPackageInfo(this.getPackageName(), 0).versionName

		System.out.println("CHECK APP VERSION")
		System.out.println(currentVer)
		System.out.println(appVersion)

		// Versions compare as decimal numbers, so both must parse as a Double: installed "1.2"
		// against "1.3" counts as outdated.
		if (currentVer.toDouble() < appVersion.toDouble()) {
			var showReminder = true
			if (timeSaved != 0L) {
				val timeDiff =
					((curUnixTime - timeSaved).toDouble()) / 60.0
				if (timeDiff > 360) {
					showReminder = true
				} else {
					showReminder = false
				}
			}

			// The time is saved whenever a box is shown, which restarts the six-hour window.
			if (showReminder || showForce) {
				val editor = settings.edit()
				editor.putLong("time", curUnixTime)
				editor.apply()

				//show Update box
				if (appForce == 1) {
					showForceUpdateBox()
				} else {
					showNormalUpdateBox()
				}
			}

			// An outdated build still passes when the update is optional. With appForce 1 the
			// callback receives false.
			if (appForce != 1) {
				gotVer = true
			}
		} else {
			gotVer = true
		}

		callback(gotVer)
	}

	private fun showForceUpdateBox() {
		runOnUiThread(ForceUpdateBoxRunnable(this))
	}

	private fun showNormalUpdateBox() {
		runOnUiThread(NormalUpdateBoxRunnable(this))
	}

	fun openAppOnAppStore() {
		val appPackageName =
			this.packageName
		// The market: scheme needs a store app. If none handles it, the same page opens as a web
		// link.
		try {
			startActivity(
				Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=$appPackageName")
				)
			)
		} catch (anfe: ActivityNotFoundException) {
			startActivity(
				Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
				)
			)
		}

	}

	/**
	 * Zero-pads to two digits for the countdown display: 7 gives "07", and 12 gives "12".
	 */
	fun getStringFrom(sec: Int): String {
		var realSec = ""
		if (sec < 10) {
			realSec = "0$sec"
		} else {
			realSec = sec.toString()
		}
		return realSec
	}

	private fun loadRewardedVideoAd() {
		mRewardedVideoAd.loadAd("YOUR_ADMOB_AD_UNIT_ID",
			AdRequest.Builder().build())
	}

	override fun onRewardedVideoAdLoaded() {
		rewardCredited = false
	}

	override fun onRewardedVideoAdOpened() {

	}

	override fun onRewardedVideoStarted() {

	}

	override fun onRewardedVideoAdClosed() {
		// The next ad is requested as soon as one closes, so an ad is ready for the next tap.
		loadRewardedVideoAd()
	}

	override fun onRewarded(rewardItem: RewardItem?) {
		if (!rewardCredited) {
			val userData = HashMap<String, String>()

			db = FirebaseDatabase.getInstance().reference

			// The credit happens through RewardedListener after one read of the user's record,
			// using the uid that getUserInfo set.
			db.child("users").child(uid).addListenerForSingleValueEvent(RewardedListener(this,userData))

			rewardCredited = true
		}
	}

	override fun onRewardedVideoAdLeftApplication() {
	}

	override fun onRewardedVideoAdFailedToLoad(i: Int) {
	}

	override fun onRewardedVideoCompleted() {
	}
}
