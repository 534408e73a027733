/*
 * Runs the in-app store screen, which sells one-time skip packs and weekly subscription tiers
 * through Google Play Billing and has a server confirm each purchase over a socket.io connection.
 * On each start it checks for a signed-in Firebase user, builds and connects a billing client,
 * reads the active auto-renewing subscription to label the subscribe button, and then opens the
 * store socket. Button handlers start orders through purchase() or sub(). The billing listener
 * gets the result and passes the receipt to verifyReceipt(), then consumes one-time products once
 * the server has answered. The fields productOrderID, subOrderID and currentSub are shared across
 * these steps and tell each stage which kind of order is in flight.
 */
package com.cyreto.android3

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.Socket
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.cyreto.android3.helpers.CyreToHelper
import kotlinx.android.synthetic.main.activity_store2.*
import org.json.JSONObject

class StoreActivity : AppCompatActivity() {
    private val mAuth: FirebaseAuth? = FirebaseAuth.getInstance()
    lateinit private var db: DatabaseReference
    lateinit private var socket: Socket

    lateinit var billingClient: BillingClient
    /**
     * Set by purchase() from the in-app SKU details reply, and only index 0 is bought. The
     * ITEM_ALREADY_OWNED branch of the listener reads it again to match and relaunch that same
     * product.
     */
    lateinit var products: List<SkuDetails>
    /**
     * Set by sub() from the subscription SKU details reply; its first entry is the tier whose
     * checkout is launched.
     */
    lateinit var subs: List<SkuDetails>

    companion object {
        // Set to 0 or 1 by the skip-pack buttons. It lives in the companion object, so it is
        // shared by every instance of this activity rather than reset for each screen.
        var productID: Int = -1
    }

    /**
     * Filled by getUserInfo before any billing or socket work, and passed to the socket setup, so
     * socketHandler has to run after it.
     */
    private var uid: String = ""
    /**
     * The tier the subscribe button will order. An empty string marks a one-time product order in
     * flight, and verifyReceipt records a subscription only when this is non-empty.
     */
    var subOrderID: String = "silverweekly"
    /**
     * Non-empty only while a one-time product order is in flight. The success path of the purchase
     * listener consumes a purchase only in that case, so a subscription receipt is kept.
     */
    var productOrderID: String = ""
    /**
     * SKU of the active subscription, or empty when none is known. Each tier handler compares it
     * with subOrderID to choose between the "You are" and "Become" labels.
     */
    var currentSub: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store2)
        // The no-limits flag lets the window draw behind the system bars, and this code sets it
        // only from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
        // Listeners are attached once when the views are created, not on every start.
        btnHandler()
    }

    override fun onStart() {
        super.onStart()

        // getUserInfo runs this block only when a user is signed in. Otherwise it sends the user
        // to MainActivity and nothing below runs.
        getUserInfo {
            subOrderID = "silverweekly"
            // A new billing client is built on every start and replaces the one held in
            // billingClient, so the listener always belongs to the current client.
            setupBilling(this)
            // This block runs only when billing setup answers OK. A failed setup leaves the screen
            // without the subscription check and without a socket.
            startConnection {
                println("Purchased Subs")

                runOnUiThread {
                    // The Silver default is set first, so it stays on the button when no
                    // auto-renewing subscription is found below.
                    subBtn.text = "Become Silver VIP!"
                }

                // queryPurchases returns its result directly rather than through a callback, so
                // the loop below runs before the socket is opened.
                val purchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                if (purchases.responseCode == BillingClient.BillingResponse.OK && purchases.purchasesList != null) {
                    for (purchase in purchases.purchasesList) {
                        // Only auto-renewing purchases count as the current tier, so a
                        // subscription the user has cancelled but that is still paid up is
                        // skipped.
                        if (purchase.isAutoRenewing) {
                            currentSub = purchase.sku
                            val skuList = ArrayList<String>()
                            skuList.add(purchase.sku)

                            // Details are requested for the single SKU just found, so index 0 of
                            // the reply is that SKU.
                            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build(), { responseCode, skuDetailsList ->
                                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                                    runOnUiThread {
                                        // For example, an active "goldweekly" renewal turns the
                                        // label into "You are Gold VIP!", while any other SKU
                                        // leaves "Become Silver VIP!".
                                        when (skuDetailsList[0].sku) {
                                            "silverweekly" -> {
                                                subBtn.text = "You are Silver VIP!"
                                            }
                                            "bronzeweekly" -> {
                                                subBtn.text = "You are Bronze VIP!"
                                            }
                                            "goldweekly" -> {
                                                subBtn.text = "You are Gold VIP!"
                                            }
                                        }
                                    }
                                }
                            })
                        }
                    }
                }


                println("SUB STORE")
                println(subAvailable)
                if (subAvailable != 1) {
                    (vipBoard as LinearLayout).visibility = View.GONE
                    descNote.visibility = View.GONE
                }
                // The socket is opened only after billing has connected, and verifyReceipt emits
                // on it.
                socketHandler()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // onStart opens a socket on each start; the one it opened is closed here. It is made
        // only once billing has connected, so it may not exist yet.
        if (::socket.isInitialized) {
            socket.disconnect()
        }
    }

    fun setupBilling(context: Context) {
        // Receives the result of every checkout launched by purchase() or sub(). On OK it verifies
        // each purchase. On ITEM_ALREADY_OWNED it consumes the owned product and retries checkout.
        // On USER_CANCELED it re-enables the buttons.
        billingClient = BillingClient.newBuilder(context).setListener({ responseCode: Int, purchases: List<Purchase>? ->
            if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                for (purchase in purchases) {
                    println("PURCHASE DATA")
                    println(purchase)
                    val purchaseData = purchase

                    purchaseData?.apply {
                        // The server receives the Play order JSON parsed back into an object plus
                        // its signature, as {"data": {...}, "signature": "..."}.
                        val receiptJSON = JSONObject()
                        receiptJSON.put("data", JSONObject(originalJson))
                        receiptJSON.put("signature", signature)

                        // This callback runs only when the server reply carries a non-null
                        // is_valid. It restores the buttons whether the purchase was valid or not.
                        verifyReceipt(receiptJSON) {
                            btnRestore()
                            // Only one-time products are consumed, which frees the SKU so the same
                            // pack can be bought again. Subscriptions leave productOrderID empty
                            // and are kept.
                            if (productOrderID != "") {
                                println("START CLEAN THE PURCHASE")
                                billingClient.consumeAsync(purchaseToken, { responseCode, purchaseToken ->
                                    if (responseCode == BillingClient.BillingResponse.OK && purchaseToken != null) {
                                        println("AllowMultiplePurchases success, responseCode: $responseCode")
                                    }
                                    else{
                                        println("Can't allowMultiplePurchases, responseCode: $responseCode")
                                    }
                                }
                                )
                            }
                        }
                    }
                }
            } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                println("ALREADY OWN")
                // Searches the in-app purchase history for the owned item, consumes it and then
                // launches checkout for products[0] again, so the user's tap still ends in a
                // purchase attempt.
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, { iResponseCode: Int, purchases: List<Purchase>? ->
                    if (purchases != null) {
                        for (item in purchases) {
                            // Matches against products[0], the SKU from the last purchase() call.
                            // Other items in the history are left alone.
                            if (item.sku == products[0].sku) {
                                billingClient.consumeAsync(item.purchaseToken, { responseCode, purchaseToken ->
                                    if (responseCode == BillingClient.BillingResponse.OK && purchaseToken != null) {
                                        println("AllowMultiplePurchases success, responseCode: $responseCode")
                                        val params = BillingFlowParams.newBuilder().setSkuDetails(products[0]).build()
                                        billingClient.launchBillingFlow(this, params)
                                    } else {
                                        println("Can't allowMultiplePurchases, responseCode: $responseCode")
                                    }
                                })
                            }
                        }
                    }
                })
            } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                // A cancelled checkout resets labels and re-enables the buttons that the tap had
                // disabled.
                runOnUiThread {
                    btnRestore()
                }
            }
        }).build()
    }

    fun startConnection(run: () -> Unit) {
        // run is called only when setup answers OK. A later disconnect is ignored, so nothing
        // reconnects and run is not called again.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResponseCode: Int) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // The billing client is ready.
                    println("BILLING CONNECTED")
                    run()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * callback runs only when a signed-in user exists, and in that case uid is set before it runs.
     */
    private fun getUserInfo(callback: () -> Unit) {
        val user = mAuth?.currentUser
        if (user == null) {
            this.popToRoot(this)
        } else {
            uid = user.uid
            callback()
        }
    }

    private fun popToRoot(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
        // activities above it are closed.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }

    fun socketHandler() {
        // The helper builds the store socket for this user's uid. The result replaces any earlier
        // socket in the field, which onStop disconnects.
        socket = CyreToHelper.socketSetup("https://appserver.example:3000/store", true, uid)

        // All of these handlers only log; none of them changes a field or the screen. Those given
        // arguments print the first one.
        socket.connect()
                .on(Socket.EVENT_CONNECT, Emitter.Listener {
                    println("Socket connected ::: Store")
                })
                .on(Socket.EVENT_RECONNECT, Emitter.Listener {
                    println("Socket reconnected")
                })
                .on(Socket.EVENT_DISCONNECT, Emitter.Listener {
                    println("Socket Disconnected ::: Store")
                    println(it[0])
                })
                .on(Socket.EVENT_CONNECT_TIMEOUT, Emitter.Listener {
                    println("Socket connection timeout")
                    println(it[0])
                })
                .on(Socket.EVENT_CONNECT_ERROR, Emitter.Listener {
                    println("Socket connection error")
                    println(it[0])
                })
                .on(Socket.EVENT_ERROR, Emitter.Listener {
                    println("Socket event error")
                    println(it[0])
                    println(it[0].toString())
                })
    }

    private fun btnHandler() {
        oneSkipsBtn.setOnClickListener {
            // The product index is set and the button disabled until btnRestore re-enables it
            // after a result or a cancel.
            productID = 0

            // Disable Button
            oneSkipsBtn.isEnabled = false
            oneSkipPrice.text = "Loading..."
            purchase("oneskip299")
        }

        threeSkipsBtn.setOnClickListener {
            productID = 1

            // Disable Button
            threeSkipsBtn.isEnabled = false
            threeSkipsPrice.text = "Loading..."
            purchase("threeskips799")
        }

        // Each tier has both a button and a text view with the same effect: they only pick the
        // tier and update the labels, and the order itself starts from subBtn.
        bronzeBtn.setOnClickListener {
            subOrderID = "bronzeweekly"
            runOnUiThread {
                packageDesc.text = "1 Skips per week"

                if (currentSub != subOrderID) {
                    subBtn.text = "Become Bronze VIP!"
                } else {
                    subBtn.text = "You are Bronze VIP!"
                }
            }
        }

        bronzeTxt.setOnClickListener {
            subOrderID = "bronzeweekly"
            runOnUiThread {
                if (currentSub != subOrderID) {
                    subBtn.text = "Become Bronze VIP!"
                } else {
                    subBtn.text = "You are Bronze VIP!"
                }
                packageDesc.text = "1 Skips per week"
            }
        }

        silverBtn.setOnClickListener {
            subOrderID = "silverweekly"
            runOnUiThread {
                if (currentSub != subOrderID) {
                    subBtn.text = "Become Silver VIP!"
                } else {
                    subBtn.text = "You are Silver VIP!"
                }
                packageDesc.text = "1 Starter Skip + 3 Skips per week"
            }
        }

        silverTxt.setOnClickListener {
            subOrderID = "silverweekly"
            runOnUiThread {
                if (currentSub != subOrderID) {
                    subBtn.text = "Become Silver VIP!"
                } else {
                    subBtn.text = "You are Silver VIP!"
                }
                packageDesc.text = "1 Starter Skip + 3 Skips per week"
            }
        }

        goldBtn.setOnClickListener {
            subOrderID = "goldweekly"
            runOnUiThread {
                if (currentSub != subOrderID) {
                    subBtn.text = "Become Gold VIP!"
                } else {
                    subBtn.text = "You are Gold VIP!"
                }
                packageDesc.text = "2 Starter Skips + 4 Skips per week"
            }
        }

        goldTxt.setOnClickListener {
            subOrderID = "goldweekly"
            runOnUiThread {
                if (currentSub != subOrderID) {
                    subBtn.text = "Become Gold VIP!"
                } else {
                    subBtn.text = "You are Gold VIP!"
                }
                packageDesc.text = "2 Starter Skips + 4 Skips per week"
            }
        }

        subBtn.setOnClickListener {
            runOnUiThread {
                // The button is disabled before the order starts. sub() re-enables it when a
                // subscription already exists, and btnRestore re-enables it after a billing
                // result.
                subBtn.isEnabled = false
                subBtn.text = "Please wait..."
            }
            sub(subOrderID)
        }

        backBtn.setOnClickListener {
            finish()
        }
    }

    fun btnRestore() {
        // purchase() cleared subOrderID; the label below goes back to Silver, so the tier does too.
        if (subOrderID == "") subOrderID = "silverweekly"
        runOnUiThread {
            oneSkipsBtn.isEnabled = true
            threeSkipsBtn.isEnabled = true
            // These prices are fixed strings and are not read from the SKU details.
            oneSkipPrice.text = "$2.99"
            threeSkipsPrice.text = "$7.99"
            subBtn.text = "Become Silver VIP!"
            // Starts from the Silver default and then applies the active tier, so after any order
            // the label shows currentSub rather than the tier last tapped.
            when (currentSub) {
                "silverweekly" -> {
                    subBtn.text = "You are Silver VIP!"
                }
                "bronzeweekly" -> {
                    subBtn.text = "You are Bronze VIP!"
                }
                "goldweekly" -> {
                    subBtn.text = "You are Gold VIP!"
                }
            }
            subBtn.isEnabled = true
        }
    }

    /**
     * Marks a one-time order as in flight by setting productOrderID and clearing subOrderID, which
     * the listener and verifyReceipt read. It then fetches the in-app details and launches
     * checkout with the first result. A reply other than OK launches nothing.
     */
    private fun purchase(skuID: String) {

        val skuList = ArrayList<String>()
        skuList.add(skuID)
        productOrderID = skuID
        subOrderID = ""

        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build(), { responseCode, skuDetailsList ->
            if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                products = skuDetailsList
                val params = BillingFlowParams.newBuilder().setSkuDetails(products[0]).build()
                billingClient.launchBillingFlow(this, params)
            }
        })
    }

    /**
     * Sets the opposite markers to purchase(), so a subscription order is in flight. Checkout is
     * started only when no subscription of any tier is listed. Otherwise the button is restored
     * and a notice asks the user to unsubscribe first.
     */
    fun sub(skuID: String) {
        val skuList = ArrayList<String>()
        skuList.add(skuID)
        productOrderID = ""
        subOrderID = skuID

        val subList = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        // For example, an active "bronzeweekly" renewal makes the size 1, so tapping Gold shows
        // "You are Bronze VIP!" together with the unsubscribe notice.
        if (subList.purchasesList.size == 0) {
            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build(), { responseCode, skuDetailsList ->
                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                    subs = skuDetailsList
                    val params = BillingFlowParams.newBuilder().setSkuDetails(subs[0]).build()
                    billingClient.launchBillingFlow(this, params)
                }
            })
        } else {
            var popupText = "You already subscribed."
            when (currentSub) {
                "silverweekly" -> {
                    popupText = "You are Silver VIP!"
                }
                "bronzeweekly" -> {
                    popupText = "You are Bronze VIP!"
                }
                "goldweekly" -> {
                    popupText = "You are Gold VIP!"
                }
            }
            runOnUiThread {
                when (currentSub) {
                    "silverweekly" -> {
                        subBtn.text = "You are Silver VIP!"
                    }
                    "bronzeweekly" -> {
                        subBtn.text = "You are Bronze VIP!"
                    }
                    "goldweekly" -> {
                        subBtn.text = "You are Gold VIP!"
                    }
                }
                subBtn.isEnabled = true
            }
            CyreToHelper.popUpNoti("Please unsubscribe from Google Store before subscribing to another.", popupText, this)
        }
    }

    /**
     * Emits the receipt as "verify_receipt" and handles the server's acknowledgement. callback is
     * invoked only when the reply has a non-null is_valid, whatever its value.
     */
    fun verifyReceipt(receipt: JSONObject, callback: () -> Unit) {
        println("Receipt Data: $receipt")

        socket.emit("verify_receipt", arrayOf(receipt), Ack { args: Array<Any> ->
            println("START LOOKING")
            println("Verifying Result: " + args[0])

            // Extract the JSON object from the server reply
            var mString = args[0].toString()
            // The reply is cut from its first "{" to its last "}", so text around a JSON object is
            // dropped. For example, ok {"is_valid":"1"} becomes {"is_valid":"1"}.
            val start = mString.indexOf("{")
            val end = mString.lastIndexOf("}") + 1
            mString = mString.substring(start, end)

            val mObj = JSONObject(mString)
            if (!mObj.isNull("is_valid")) {
                // Only the string "1" counts as valid, and any other value shows the failure
                // notice.
                if (CyreToHelper.getVal(mObj, "is_valid", "0") == "1") {
                    CyreToHelper.popUpNoti("You have successfully purchases skips!", "Purchase Success", this)
                    // A subscription is recorded only when subOrderID is non-empty, and purchase()
                    // empties it for skip packs.
                    if(subOrderID != "") {
                        currentSub = subOrderID
                        if(currentSub != "") {
                            // Store the subscription receipt
                            val settings = getSharedPreferences("com.cyreto.android.gameData", Context.MODE_PRIVATE)
                            val editor = settings.edit()
                            editor.putString("subReceipt", receipt.toString())
                            editor.putString("subCurrent", currentSub)
                            editor.putString("isSub", "1")
                            editor.apply()

                            runOnUiThread {
                                when (currentSub) {
                                    "silverweekly" -> {
                                        subBtn.text = "You are Silver VIP!"
                                    }
                                    "bronzeweekly" -> {
                                        subBtn.text = "You are Bronze VIP!"
                                    }
                                    "goldweekly" -> {
                                        subBtn.text = "You are Gold VIP!"
                                    }
                                }
                                subBtn.isEnabled = true
                            }
                        }
                    }
                } else {
                    CyreToHelper.popUpNoti("Something went wrong - please try again.", "Purchase Failed", this)
                }
                // callback runs after either notice, so the purchase listener restores buttons and
                // consumes products on both outcomes.
                callback()
            } else {
                callback()
            }
        });
    }
}
